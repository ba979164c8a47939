/*
 * Extends Glide's RequestManager so every load, as and download call comes back typed as the app's
 * ImageRequest builder, and so every options object it is given ends up as ImageOptions. Each
 * override calls the Glide method and casts the result. The casts rely on as(Class) building an
 * ImageRequest, which Glide's asBitmap, asDrawable, asGif, asFile and load methods are built on.
 */
package live.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * Request manager whose load and as methods return {@link ImageRequest} builders and whose
 * options are always applied as {@link ImageOptions}.
 */
@SuppressWarnings({"unused", "UnusedReturnValue"})
public class ImageRequestManager extends RequestManager {
    public ImageRequestManager(
            @NonNull Glide glide,
            @NonNull Lifecycle lifecycle,
            @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        // Glide's RequestManager constructor sets its starting options through setRequestOptions,
        // so these also go through the ImageOptions wrapping below.
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Returns a new ImageRequest for loading the given resource class.
     *
     * @see RequestManager#as(Class)
     */
    @NonNull
    @CheckResult
    public <ResourceType> ImageRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Builds ImageRequest directly; the typed overrides below depend on this.
        return new ImageRequest<>(glide, this, resourceClass, context);
    }

    /**
     * See {@link RequestManager#applyDefaultRequestOptions(RequestOptions)}.
     */
    @SuppressWarnings({"Unchecked"})
    @NonNull
    public synchronized ImageRequestManager applyDefaultRequestOptions(@NonNull RequestOptions toApply) {
        return (ImageRequestManager) super.applyDefaultRequestOptions(toApply);
    }

    /**
     * Sets the given options through {@link RequestManager#setDefaultRequestOptions(RequestOptions)}.
     *
     * @param requestOptions The options to set.
     */
    @NonNull
    public synchronized ImageRequestManager setDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        // Same cast rule as applyDefaultRequestOptions; both are synchronized on this manager so
        // option changes do not interleave.
        return (ImageRequestManager) super.setDefaultRequestOptions(requestOptions);
    }

    /**
     * Adds a request listener.
     *
     * @param requestListener The request listener to add.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public ImageRequestManager addDefaultRequestListener(RequestListener<Object> requestListener) {
        // The base method returns this manager, so the cast holds.
        return (ImageRequestManager) super.addDefaultRequestListener(requestListener);
    }

    @SuppressWarnings("Unchecked")
    @CheckResult
    @NonNull
    public ImageRequest<Bitmap> asBitmap() {
        // Glide builds this from as(Bitmap.class), so the builder is an ImageRequest.
        return (ImageRequest<Bitmap>) super.asBitmap();
    }

    @SuppressWarnings("Unchecked")
    @CheckResult
    @NonNull
    public ImageRequest<GifDrawable> asGif() {
        // Built from as(GifDrawable.class) with GIF decoding applied.
        return (ImageRequest<GifDrawable>) super.asGif();
    }

    @SuppressWarnings("CheckResult")
    @CheckResult
    @NonNull
    public ImageRequest<Drawable> asDrawable() {
        // The base for every load overload below, which is why their casts hold.
        return (ImageRequest<Drawable>) super.asDrawable();
    }

    /**
     * @see RequestManager#load(Bitmap)
     */
    @CheckResult
    @NonNull
    public ImageRequest<Drawable> load(@Nullable Bitmap bitmap) {
        // Each load overload goes through asDrawable and then sets the model on that builder.
        return (ImageRequest<Drawable>) super.load(bitmap);
    }

    /**
     * @see RequestManager#load(Drawable)
     */
    @CheckResult
    @NonNull
    public ImageRequest<Drawable> load(@Nullable Drawable drawable) {
        return (ImageRequest<Drawable>) super.load(drawable);
    }

    /**
     * @see RequestManager#load(String)
     */
    @CheckResult
    @NonNull
    public ImageRequest<Drawable> load(@Nullable String string) {
        return (ImageRequest<Drawable>) super.load(string);
    }

    /**
     * @see RequestManager#load(Uri)
     */
    @CheckResult
    @NonNull
    public ImageRequest<Drawable> load(@Nullable Uri uri) {
        return (ImageRequest<Drawable>) super.load(uri);
    }

    /**
     * @see RequestManager#load(File)
     */
    @CheckResult
    @NonNull
    public ImageRequest<Drawable> load(@Nullable File file) {
        return (ImageRequest<Drawable>) super.load(file);
    }

    /**
     * @see RequestManager#load(Integer)
     */
    @CheckResult
    @NonNull
    public ImageRequest<Drawable> load(
            @DrawableRes @Nullable @RawRes Integer resourceId) {
        return (ImageRequest<Drawable>) super.load(resourceId);
    }

    /**
     * @see RequestManager#load(URL)
     */
    @Deprecated
    @CheckResult
    public ImageRequest<Drawable> load(@Nullable URL url) {
        // Kept for callers using URL; it still routes through asDrawable.
        return (ImageRequest<Drawable>) super.load(url);
    }

    /**
     * @see RequestManager#load(byte[])
     */
    @CheckResult
    @NonNull
    public ImageRequest<Drawable> load(@Nullable byte[] model) {
        return (ImageRequest<Drawable>) super.load(model);
    }

    /**
     * @see RequestManager#load(Object)
     */
    @CheckResult
    @NonNull
    public ImageRequest<Drawable> load(@Nullable Object model) {
        return (ImageRequest<Drawable>) super.load(model);
    }

    @CheckResult
    @NonNull
    public ImageRequest<File> asFile() {
        return (ImageRequest<File>) super.asFile();
    }

    @SuppressWarnings("CheckResult")
    @CheckResult
    @NonNull
    public ImageRequest<File> download(@Nullable Object model) {
        // Glide builds this from downloadOnly, so it yields a File request.
        return (ImageRequest<File>) super.download(model);
    }

    @CheckResult
    @NonNull
    public ImageRequest<File> downloadOnly() {
        // Built from as(File.class) with Glide's download-only options.
        return (ImageRequest<File>) super.downloadOnly();
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        // ImageOptions are used as given; a plain RequestOptions is copied onto a fresh
        // ImageOptions. For example, default options with a placeholder become ImageOptions that
        // keep that placeholder.
        if (toSet instanceof ImageOptions) {
            super.setRequestOptions(toSet);
        } else {
            // Plain options are wrapped in ImageOptions first.
            super.setRequestOptions(new ImageOptions().apply(toSet));
        }
    }
}
