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

import java.io.File;
import java.net.URL;

/**
 * Request manager whose load and as methods return {@link ImageRequest} builders and whose
 * options are always applied as {@link ImageOptions}.
 */
@SuppressWarnings({"unused", "UnusedReturnValue"})
public class ImageRequestManager extends BaseRequestManager {
    // Each loadAny* override returns the typed loadX builder, so callers through the base API get
    // the same ImageRequest the typed method would give.
    @SuppressWarnings({"Unchecked", "CheckResult"})
    @Override
    @CheckResult
    @NonNull
    public Object loadAnyBitmap(@Nullable Bitmap bitmap) {
        // Goes through loadBitmap, which calls super.loadBuilderBitmap rather than this class's
        // override; that super call is what keeps the two from recursing into each other.
        return loadBitmap(bitmap);
    }

    @SuppressWarnings({"Unchecked", "CheckResult"})
    @Override
    @CheckResult
    @NonNull
    public Object loadAnyDrawable(@Nullable Drawable drawable) {
        return loadDrawable(drawable);
    }

    @SuppressWarnings({"Unchecked", "CheckResult"})
    @Override
    @CheckResult
    @NonNull
    public Object loadAnyUri(@Nullable Uri uri) {
        return loadUri(uri);
    }

    @SuppressWarnings({"Unchecked", "CheckResult"})
    @Override
    @CheckResult
    @NonNull
    public Object loadAnyFile(@Nullable File file) {
        return loadFile(file);
    }

    @SuppressWarnings({"Unchecked", "CheckResult"})
    @Override
    @CheckResult
    @NonNull
    public Object loadAnyResource(@DrawableRes @Nullable @RawRes Integer resourceId) {
        return loadResource(resourceId);
    }

    @SuppressWarnings({"Unchecked", "CheckResult"})
    @Override
    @CheckResult
    @NonNull
    public Object loadAnyObject(@Nullable Object model) {
        return loadObject(model);
    }

    @SuppressWarnings({"Unchecked", "CheckResult"})
    @Override
    @CheckResult
    @NonNull
    public Object loadAnyString(@Nullable String string) {
        return loadString(string);
    }

    @SuppressWarnings({"Unchecked", "CheckResult", "deprecation"})
    @Override
    @Deprecated
    @CheckResult
    public Object loadAnyUrl(@Nullable URL url) {
        return loadUrl(url);
    }

    @SuppressWarnings({"Unchecked", "CheckResult"})
    @Override
    @CheckResult
    @NonNull
    public Object loadAnyBytes(@Nullable byte[] model) {
        return loadBytes(model);
    }

    // Unlike the other bridges, this builds the request here through asType instead of deferring
    // to the base class.
    @Override
    @CheckResult
    @NonNull
    public BaseRequestBuilder asTypeBase(@NonNull Class resourceClass) {
        return asType(resourceClass);
    }

    @Override
    @NonNull
    public BaseRequestManager addRequestListenerBase(RequestListener listener) {
        return addRequestListener(listener);
    }

    @Override
    @CheckResult
    @NonNull
    public BaseRequestBuilder loadBuilderBitmap(@Nullable Bitmap bitmap) {
        return loadBitmap(bitmap);
    }

    @Override
    @CheckResult
    @NonNull
    public BaseRequestBuilder loadBuilderDrawable(@Nullable Drawable drawable) {
        return loadDrawable(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public BaseRequestBuilder loadBuilderUri(@Nullable Uri uri) {
        return loadUri(uri);
    }

    @Override
    @CheckResult
    @NonNull
    public BaseRequestBuilder loadBuilderFile(@Nullable File file) {
        return loadFile(file);
    }

    @Override
    @CheckResult
    @NonNull
    public BaseRequestBuilder loadBuilderResource(
            @DrawableRes @Nullable @RawRes Integer resourceId) {
        return loadResource(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public BaseRequestBuilder loadBuilderObject(@Nullable Object model) {
        return loadObject(model);
    }

    @Override
    @CheckResult
    @NonNull
    public BaseRequestBuilder loadBuilderString(@Nullable String string) {
        return loadString(string);
    }

    @SuppressWarnings({"Unchecked", "CheckResult", "deprecation"})
    @Override
    @Deprecated
    @CheckResult
    public BaseRequestBuilder loadBuilderUrl(@Nullable URL url) {
        return loadUrl(url);
    }

    @Override
    @CheckResult
    @NonNull
    public BaseRequestBuilder loadBuilderBytes(@Nullable byte[] model) {
        return loadBytes(model);
    }

    @Override
    @NonNull
    public BaseRequestManager applyOptionsBase(@NonNull RequestOptions toApply) {
        return applyOptions(toApply);
    }

    @Override
    @CheckResult
    @NonNull
    public BaseRequestBuilder downloadOnlyRequest(@Nullable Object model) {
        return downloadOnly(model);
    }

    @Override
    @NonNull
    public BaseRequestManager setOptionsBase(@NonNull RequestOptions toApply) {
        return setOptions(toApply);
    }

    @Override
    @CheckResult
    @NonNull
    public BaseRequestBuilder asBitmapBase() {
        return asBitmap();
    }

    @Override
    @CheckResult
    @NonNull
    public BaseRequestBuilder asGifBase() {
        return asGif();
    }

    @Override
    @CheckResult
    @NonNull
    public BaseRequestBuilder asDrawableBase() {
        return asDrawable();
    }

    @Override
    @CheckResult
    @NonNull
    public BaseRequestBuilder asFileBase() {
        return asFile();
    }

    @Override
    @CheckResult
    @NonNull
    public BaseRequestBuilder asRawFileBase() {
        return asRawFile();
    }

    public ImageRequestManager(
            @NonNull ImageLoader4 imageLoader,
            @NonNull RequestTracker requestTracker,
            @NonNull LifecycleHook lifecycle, @NonNull Context context) {
        super(imageLoader, requestTracker, lifecycle, context);
    }

    /**
     * Returns a new ImageRequest for loading the given resource class.
     *
     * @see BaseRequestManager#asTypeBase(Class)
     */
    @NonNull
    @CheckResult
    public <ResourceType> ImageRequest<ResourceType> asType(@NonNull Class<ResourceType> resourceClass) {
        // A new builder on every call, bound to this manager and its loader; nothing is cached
        // between calls.
        return new ImageRequest<>(imageLoader, this, resourceClass, context);
    }

    /**
     * See {@link BaseRequestManager#applyOptionsBase(RequestOptions)}.
     */
    @SuppressWarnings({"Unchecked"})
    @NonNull
    public synchronized ImageRequestManager applyOptions(@NonNull RequestOptions toApply) {
        // The cast holds only if the base returns this manager or another ImageRequestManager; any
        // other type throws ClassCastException here.
        return (ImageRequestManager) super.applyOptionsBase(toApply);
    }

    /**
     * Sets the given options through {@link BaseRequestManager#setOptionsBase(RequestOptions)}.
     *
     * @param requestOptions The options to set.
     */
    @NonNull
    public synchronized ImageRequestManager setOptions(@NonNull RequestOptions requestOptions) {
        // Same cast rule as applyOptions; both are synchronized on this manager so option changes
        // do not interleave.
        return (ImageRequestManager) super.setOptionsBase(requestOptions);
    }

    /**
     * Adds a request listener.
     *
     * @param requestListener The request listener to add.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public ImageRequestManager addRequestListener(RequestListener<Object> requestListener) {
        // The base bridge calls back into this method's type, so the cast relies on the base
        // returning the manager itself.
        return (ImageRequestManager) super.addRequestListenerBase(requestListener);
    }

    @SuppressWarnings("Unchecked")
    @CheckResult
    @NonNull
    public ImageRequest<Bitmap> asBitmap() {
        return (ImageRequest<Bitmap>) super.asBitmapBase();
    }

    @SuppressWarnings("Unchecked")
    @CheckResult
    @NonNull
    public ImageRequest<GifDrawable> asGif() {
        return (ImageRequest<GifDrawable>) super.asGifBase();
    }

    @SuppressWarnings("CheckResult")
    @CheckResult
    @NonNull
    public ImageRequest<Drawable> asDrawable() {
        return (ImageRequest<Drawable>) super.asDrawableBase();
    }

    /**
     * @see BaseRequestManager#loadBuilderBitmap(Bitmap)
     */
    @CheckResult
    @NonNull
    public ImageRequest<Drawable> loadBitmap(@Nullable Bitmap bitmap) {
        // The generic cast is unchecked: erasure checks only for ImageRequest, so a builder of
        // another resource type fails later, where the result is used.
        return (ImageRequest<Drawable>) super.loadBuilderBitmap(bitmap);
    }

    /**
     * @see BaseRequestManager#loadBuilderDrawable(Drawable)
     */
    @CheckResult
    @NonNull
    public ImageRequest<Drawable> loadDrawable(@Nullable Drawable drawable) {
        return (ImageRequest<Drawable>) super.loadBuilderDrawable(drawable);
    }

    /**
     * @see BaseRequestManager#loadBuilderString(String)
     */
    @CheckResult
    @NonNull
    public ImageRequest<Drawable> loadString(@Nullable String string) {
        return (ImageRequest<Drawable>) super.loadBuilderString(string);
    }

    /**
     * @see BaseRequestManager#loadBuilderUri(Uri)
     */
    @CheckResult
    @NonNull
    public ImageRequest<Drawable> loadUri(@Nullable Uri uri) {
        return (ImageRequest<Drawable>) super.loadBuilderUri(uri);
    }

    /**
     * @see BaseRequestManager#loadBuilderFile(File)
     */
    @CheckResult
    @NonNull
    public ImageRequest<Drawable> loadFile(@Nullable File file) {
        return (ImageRequest<Drawable>) super.loadBuilderFile(file);
    }

    /**
     * @see BaseRequestManager#loadBuilderResource(Integer)
     */
    @CheckResult
    @NonNull
    public ImageRequest<Drawable> loadResource(
            @DrawableRes @Nullable @RawRes Integer resourceId) {
        return (ImageRequest<Drawable>) super.loadBuilderResource(resourceId);
    }

    /**
     * @see BaseRequestManager#loadBuilderUrl(URL)
     */
    @Deprecated
    @CheckResult
    public ImageRequest<Drawable> loadUrl(@Nullable URL url) {
        return (ImageRequest<Drawable>) super.loadBuilderUrl(url);
    }

    /**
     * @see BaseRequestManager#loadBuilderBytes(byte[])
     */
    @CheckResult
    @NonNull
    public ImageRequest<Drawable> loadBytes(@Nullable byte[] model) {
        return (ImageRequest<Drawable>) super.loadBuilderBytes(model);
    }

    /**
     * @see BaseRequestManager#loadBuilderObject(Object)
     */
    @CheckResult
    @NonNull
    public ImageRequest<Drawable> loadObject(@Nullable Object model) {
        // Any model type is accepted here; what it resolves to is decided by the base loader, not
        // by this class.
        return (ImageRequest<Drawable>) super.loadBuilderObject(model);
    }

    @CheckResult
    @NonNull
    public ImageRequest<File> asFile() {
        return (ImageRequest<File>) super.asFileBase();
    }

    @SuppressWarnings("CheckResult")
    @CheckResult
    @NonNull
    public ImageRequest<File> downloadOnly(@Nullable Object model) {
        // Returns a File-typed builder, so the result is the downloaded file rather than a decoded
        // image.
        return (ImageRequest<File>) super.downloadOnlyRequest(model);
    }

    @CheckResult
    @NonNull
    public ImageRequest<File> asRawFile() {
        return (ImageRequest<File>) super.asRawFileBase();
    }

    // Keeps the invariant that stored options are always ImageOptions, whatever the caller passes.
    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        if (toSet instanceof ImageOptions) {
            // Already ImageOptions: stored as given, with no copy.
            super.setRequestOptions(toSet);
        } else {
            // Plain options are wrapped in ImageOptions first.
            super.setRequestOptions(new ImageOptions().apply(toSet));
        }
    }
}
