package live.game;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * The app's image request (what Glide's annotation processor names GlideRequest): a Glide
 * RequestBuilder made by {@link ImageRequestManager}, so the app can keep a typed, ready-made
 * request and call {@code load(...).into(...)} on it.
 *
 * @param <TranscodeType> what the request delivers (Drawable, Bitmap, GifDrawable...)
 */
public class ImageRequest<TranscodeType> extends RequestBuilder<TranscodeType> {

    ImageRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
                 @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }
}
