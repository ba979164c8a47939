/*
 * Configures Glide's caches through an annotated app-level module. applyOptions gives the builder
 * an internal-storage disk cache of a fixed size. It sizes both the memory cache and the bitmap
 * pool from one value taken from the runtime's maximum heap, and manifest module parsing is turned
 * off.
 */
package live.eyo.app.config;

import android.content.Context;

import com.bumptech.glide.annotation.GlideModule;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.AppGlideModule;

/**
 * @desc: glide模块配置
 */

@GlideModule
public class GlideModelConfig extends AppGlideModule {


    /**
     * 100 MB of disk cache
     */
    int diskCacheSize = 100 * 1024 * 1024;
    /**
     * 1/6th the application memory
     */
    int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory()) / 6;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 100 * 1024 * 1024 is 104857600 bytes; this size goes only to the disk cache factory.
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context,diskCacheSize));
        builder.setMemoryCache(new LruResourceCache(memoryCacheSize));
        // The bitmap pool reuses memoryCacheSize, so the pool and the memory cache get the same
        // budget each; a 256 MB heap gives 268435456 / 6 = 44739242 bytes to each.
        builder.setBitmapPool(new LruBitmapPool(memoryCacheSize));

    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false tells Glide not to look for modules declared in the manifest, so only
        // this annotated module applies.
        return false;
    }
}
