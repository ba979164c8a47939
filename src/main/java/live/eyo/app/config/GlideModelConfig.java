package live.eyo.app.config;

import android.content.Context;

import com.bumptech.glide.annotation.GlideModule;

import live.game.adf;
import live.game.adt;
import live.game.aif;
import live.game.IconCacheFactory;
import live.game.zy;

/**
 * @desc: glide模块配置
 */

@GlideModule
public class GlideModelConfig extends aif {


    /**
     * 100 MB of disk cache
     */
    int diskCacheSize = 100 * 1024 * 1024;
    /**
     * 1/6th the application memory
     */
    int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory()) / 6;

    @Override
    public void a(Context context, zy builder) {
        // 100 * 1024 * 1024 is 104857600 bytes; this size goes only to the IconCacheFactory.
        builder.a(new IconCacheFactory(context,diskCacheSize));
        // The next two objects get the same value, one sixth of the heap limit: a 192 MB limit
        // gives 32 MB.
        builder.a(new adt(memoryCacheSize));
        builder.a(new adf(memoryCacheSize));

    }

    @Override
    public boolean c() {
        return false;
    }
}
