/*
 * Displays an image loaded from a URL in a popup. Tapping the image or the close view dismisses
 * it, and only the image tap is reported as a click. The callback is optional, and its onDismissed
 * follows the popup's own dismissal.
 */
package live.game;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

public class ImageDialog extends BasePopup implements View.OnClickListener {

    private ImageCallback callback;

    public ImageDialog(Activity activity, String url, ImageCallback callback) {
        super(activity);
        setContentLayout(R.layout.layout_image_dialog);
        setAnimStyle(0);

        this.callback = callback;

        ImageView imageView = (ImageView) findView(R.id.iv_img);

        ImageLoader.loadPlain(activity).load(url).into(imageView);

        imageView.setOnClickListener(this);

        findView(R.id.iv_close).setOnClickListener(this);
    }

    @Override
    public void onDismissed() {
        // The base behavior runs first, then the optional callback is told.
        super.onDismissed();
        if (callback != null) {
            callback.onDismissed();
        }
    }

    @Override
    public void onClick(View v) {
        // Both registered views close the popup; the id check below only decides whether
        // onImageClick also fires.
        dismiss(); // 任意关闭
        if (v.getId() == R.id.iv_img) {
            if (callback != null) {
                callback.onImageClick();
            }
        }
    }

    public interface ImageCallback {
        void onImageClick();
        void onDismissed();
    }
}
