package live.game;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * The app's entry point to Glide (what Glide's annotation processor names GlideApp): hands out
 * the request manager Glide keeps for a context, which is an {@link ImageRequestManager} because
 * the app's Glide module (GeneratedAppGlideModuleImpl over GlideModelConfig) makes it so.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    @NonNull
    public static ImageRequestManager with(@NonNull Context context) {
        return (ImageRequestManager) Glide.with(context);
    }
}
