package live.game;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.ViewPropertyTransition;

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

    /** 带圆角的请求配置 */
    public static RequestOptions defaultRequestOptions() {
        // The 6 is in dp, because RoundedCornersTransform multiplies it by the display density.
        return new RequestOptions()
                .dontAnimate()
                .centerCrop()
                .transform(new RoundedCornersTransform(6))
                .priority(Priority.HIGH)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
    }

    /** 不带圆角的请求配置 */
    public static RequestOptions listRequestOptions() {
        // The same chain as defaultRequestOptions, without the corner transform.
        return new RequestOptions()
                .dontAnimate()
                .centerCrop()
                .priority(Priority.HIGH)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
    }

    /** 请求配置，使用 DiskCacheStrategy.NONE */
    public static RequestOptions bannerRequestOptions() {
        return new RequestOptions()
                .dontAnimate()
                .fitCenter()
                .priority(Priority.HIGH)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
    }

    /** 加载圆角图片，默认弧度 */
    public static ImageRequest<Drawable> loadRounded(Context context) {
        // The default radius is 12, scaled by density like every RoundedCornersTransform radius.
        return loadRounded(context, 12);
    }

    /** 加载圆角图片，指定弧度 */
    public static ImageRequest<Drawable> loadRounded(Context context, int radius) {
        // A new fade callback and corner transform are built on every call. Both placeholder(...)
        // and error(...) get a ColorDrawable from the same colour resource.
        return (ImageRequest<Drawable>) ImageLoader.with(context).asDrawable()
                .transition(fadeTransition())
                .transform(new RoundedCornersTransform(radius))
                .priority(Priority.HIGH)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(new ColorDrawable(context.getResources().getColor(R.color.placeholder_bg)))
                .error(new ColorDrawable(context.getResources().getColor(R.color.placeholder_bg)));
    }

    /** 加载顶部圆角图片 */
    public static ImageRequest<Drawable> loadRoundedTop(Context context, int radius) {
        // setTopOnly(true) rounds only the two top corners and leaves the bottom edge square.
        return (ImageRequest<Drawable>) ImageLoader.with(context).asDrawable()
                .transition(fadeTransition())
                .transform(new RoundedCornersTransform(radius).setTopOnly(true))
                .priority(Priority.HIGH)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(new ColorDrawable(context.getResources().getColor(R.color.placeholder_bg)))
                .error(new ColorDrawable(context.getResources().getColor(R.color.placeholder_bg)));
    }

    /**
     * The name most callers use for {@link #loadRounded(Context, int)}: rounded corners of the
     * given radius in dp.
     */
    public static ImageRequest<Drawable> loadRoundedWithRadius(Context context, int radius) {
        return loadRounded(context, radius);
    }

    /**
     * The name callers use for {@link #loadRoundedTop(Context, int)}: only the two top corners
     * are rounded.
     */
    public static ImageRequest<Drawable> loadRoundedTopWithRadius(Context context, int radius) {
        return loadRoundedTop(context, radius);
    }

    /** 淡入动画 */
    public static GenericTransitionOptions<Object> fadeTransition() {
        // Every view the callback is applied to fades from alpha 0.4 to 1.0 over 500 ms, so an
        // image never starts fully invisible.
        return GenericTransitionOptions.with(new ViewPropertyTransition.Animator() {
            @Override
            public void animate(View v) {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, "alpha", 0.4f, 1.0f);
                objectAnimator.setDuration(500);
                objectAnimator.start();
            }
        });
    }

    /** 加载无圆角图片 */
    public static ImageRequest<Drawable> loadPlain(Context context) {
        return (ImageRequest<Drawable>) ImageLoader.with(context).asDrawable()
                .dontAnimate()
                .transition(fadeTransition())
                .priority(Priority.HIGH)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(new ColorDrawable(context.getResources().getColor(R.color.placeholder_bg)))
                .error(new ColorDrawable(context.getResources().getColor(R.color.placeholder_bg)));
    }

    /** 加载图片，使用固定占位图 */
    public static ImageRequest<Drawable> loadGif(Context context) {
        // Unlike the other loaders, placeholder(...) and error(...) get a drawable resource id instead of a
        // ColorDrawable.
        return (ImageRequest<Drawable>) ImageLoader.with(context).asDrawable()
                .centerCrop()
                .transition(fadeTransition())
                .priority(Priority.HIGH)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(R.mipmap.img_placeholder)
                .error(R.mipmap.img_placeholder);
    }

    /** 加载 GifDrawable */
    public static ImageRequest<GifDrawable> loadDrawableNoPlaceholder(Context context) {
        // Built on asGif() and typed GifDrawable, unlike the Drawable loaders built on asDrawable().
        return (ImageRequest<GifDrawable>) ImageLoader.with(context).asGif()
                .transition(fadeTransition())
                .priority(Priority.HIGH)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(new ColorDrawable(context.getResources().getColor(R.color.placeholder_bg)))
                .error(new ColorDrawable(context.getResources().getColor(R.color.placeholder_bg)));
    }

    /** 加载 Bitmap */
    public static ImageRequest<Bitmap> loadBitmap(Context context) {
        // Built on asBitmap() and typed Bitmap. No placeholder drawables are set.
        return (ImageRequest<Bitmap>) ImageLoader.with(context).asBitmap()
                .centerCrop()
                .transition(fadeTransition())
                .priority(Priority.HIGH)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
    }
}
