/*
 * Two-option popup that reports index 0 or 1. It can also supply a caller-provided view through
 * BasePopup.ViewProvider, registering itself as provider and returning whatever setCustomView last
 * stored.
 */
package live.game;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class SelectDialog extends BasePopup implements View.OnClickListener, BasePopup.ViewProvider {

    private View customView;
    private ViewGroup container;

    private SelectionCallback callback;

    public SelectDialog(Activity activity, SelectionCallback callback) {
        super(activity);
        setContentLayout(R.layout.layout_select_dialog);
        setAnimStyle(0);

        this.callback = callback;

        container = (ViewGroup) findView(R.id.ll_options);

        findView(R.id.btn_option_1).setOnClickListener(this);
        findView(R.id.btn_option_2).setOnClickListener(this);

        // From here on, BasePopup can ask provideView for the custom view; it returns null until
        // setCustomView is called.
        setViewProvider(this);
    }

    @Override
    public void onClick(View v) {
        // Closes the popup on any click, then reports 0 for the first option and 1 for the second.
        // The callback is required.
        dismiss();
        switch (v.getId()) {
            case R.id.btn_option_1:
                callback.onSelect(0);
                break;
            case R.id.btn_option_2:
                callback.onSelect(1);
                break;
        }
    }

    /**
     * Stores the view for later provideView calls; replacing it only affects calls made
     * afterwards.
     */
    public void setCustomView(View customView) {
        this.customView = customView;
    }

    @Override
    public View provideView() {
        return customView;
    }

    public interface SelectionCallback {
        void onSelect(int choice);
    }
}
