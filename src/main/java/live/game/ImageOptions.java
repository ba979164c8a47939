package live.game;

import androidx.annotation.NonNull;

import com.bumptech.glide.request.RequestOptions;

/**
 * The app's request options (what Glide's annotation processor names GlideOptions): Glide's
 * RequestOptions, the type {@link ImageRequestManager} keeps its default options in.
 */
public class ImageOptions extends RequestOptions {

    /** Glide's default options, as a fresh ImageOptions that a request can apply. */
    @NonNull
    public static ImageOptions defaultOptions() {
        return new ImageOptions();
    }
}
