package live.game;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ImageLoader2 {

    /** 带圆角的请求配置 */
    public static RequestOptions defaultRequestOptions() {
        // The 6 is in dp, because RoundedCornersTransform multiplies it by the display density.
        return new RequestOptions()
                .s()
                .k()
                .a(new RoundedCornersTransform(6))
                .a(Priority.HIGH)
                .a(DiskCacheStrategy.e);
    }

    /** 不带圆角的请求配置 */
    public static RequestOptions listRequestOptions() {
        // The same chain as defaultRequestOptions, without the corner transform.
        return new RequestOptions()
                .s()
                .k()
                .a(Priority.HIGH)
                .a(DiskCacheStrategy.e);
    }

    /** 请求配置，使用 DiskCacheStrategy.b */
    public static RequestOptions bannerRequestOptions() {
        return new RequestOptions()
                .s()
                .m()
                .a(Priority.HIGH)
                .a(DiskCacheStrategy.b);
    }

    /** 加载圆角图片，默认弧度 */
    public static ImageRequest<Drawable> loadRounded(Context context) {
        // The default radius is 12, scaled by density like every RoundedCornersTransform radius.
        return loadRounded(context, 12);
    }

    /** 加载圆角图片，指定弧度 */
    public static ImageRequest<Drawable> loadRounded(Context context, int radius) {
        // A new fade callback and corner transform are built on every call. Both f(...) and h(...)
        // get a ColorDrawable from the same colour resource.
        return ImageLoader.with(context).p()
                .b(fadeTransition())
                .c(new RoundedCornersTransform(radius))
                .b(Priority.HIGH)
                .b(DiskCacheStrategy.e)
                .f(new ColorDrawable(context.getResources().getColor(2131099698)))
                .h(new ColorDrawable(context.getResources().getColor(2131099698)));
    }

    /** 加载顶部圆角图片 */
    public static ImageRequest<Drawable> loadRoundedTop(Context context, int radius) {
        // setTopOnly(true) rounds only the two top corners and leaves the bottom edge square.
        return ImageLoader.with(context).p()
                .b(fadeTransition())
                .c(new RoundedCornersTransform(radius).setTopOnly(true))
                .b(Priority.HIGH)
                .b(DiskCacheStrategy.e)
                .f(new ColorDrawable(context.getResources().getColor(2131099698)))
                .h(new ColorDrawable(context.getResources().getColor(2131099698)));
    }

    /** 淡入动画 */
    public static TransitionOptions fadeTransition() {
        // Every view the callback is applied to fades from alpha 0.4 to 1.0 over 500 ms, so an
        // image never starts fully invisible.
        return TransitionOptions.a(new ViewAction.ViewCallback() {
            @Override
            public void apply(View v) {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, "alpha", 0.4f, 1.0f);
                objectAnimator.setDuration(500);
                objectAnimator.start();
            }
        });
    }

    /** 加载无圆角图片 */
    public static ImageRequest<Drawable> loadPlain(Context context) {
        return ImageLoader.with(context).p()
                .ah()
                .b(fadeTransition())
                .b(Priority.HIGH)
                .b(DiskCacheStrategy.e)
                .f(new ColorDrawable(context.getResources().getColor(2131099698)))
                .h(new ColorDrawable(context.getResources().getColor(2131099698)));
    }

    /** 加载图片，使用固定占位图 */
    public static ImageRequest<Drawable> loadGif(Context context) {
        // Unlike the other loaders, g(...) and i(...) get a drawable resource id instead of a
        // ColorDrawable.
        return ImageLoader.with(context).p()
                .Z()
                .b(fadeTransition())
                .b(Priority.HIGH)
                .b(DiskCacheStrategy.e)
                .g(2131624119)
                .i(2131624119);
    }

    /** 加载 GifDrawable */
    public static ImageRequest<GifDrawable> loadDrawableNoPlaceholder(Context context) {
        // Built on o() and typed GifDrawable, unlike the Drawable loaders built on p().
        return ImageLoader.with(context).o()
                .b(fadeTransition())
                .b(Priority.HIGH)
                .b(DiskCacheStrategy.e)
                .f(new ColorDrawable(context.getResources().getColor(2131099698)))
                .h(new ColorDrawable(context.getResources().getColor(2131099698)));
    }

    /** 加载 Bitmap */
    public static ImageRequest<Bitmap> loadBitmap(Context context) {
        // Built on n() and typed Bitmap. No placeholder drawables are set.
        return ImageLoader.with(context).n()
                .Z()
                .b(fadeTransition())
                .b(Priority.HIGH)
                .b(DiskCacheStrategy.e);
    }
}
