/*
 * Centered popup with four menu entries and a cancel entry. Tapping an entry dismisses the popup
 * and reports ACTION_ONE to ACTION_FOUR, while cancel only dismisses. The callback receives the
 * dialog itself, so one shared handler can tell popups apart.
 */
package live.game;

import android.app.Activity;
import android.view.View;

public class MenuDialog extends BasePopup implements View.OnClickListener {

    /**
     * Option codes start at 1, not 0, and match tv_one through tv_four.
     */
    public final static int ACTION_ONE = 1;
    public final static int ACTION_TWO = 2;
    public final static int ACTION_THREE = 3;
    public final static int ACTION_FOUR = 4;

    private MenuCallback callback;

    public MenuDialog(Activity activity, MenuCallback callback) {
        super(activity);
        setContentLayout(R.layout.layout_menu_dialog);
        this.callback = callback;
        setAnimStyle(R.style.CenterAnimStyle);

        findView(R.id.tv_one).setOnClickListener(this);
        findView(R.id.tv_two).setOnClickListener(this);
        findView(R.id.tv_three).setOnClickListener(this);
        findView(R.id.tv_four).setOnClickListener(this);
        findView(R.id.tv_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every branch dismisses before calling back. The callback is used unchecked, so it must
        // be non-null for the four option views.
        switch (v.getId()) {
            case R.id.tv_one:
                dismiss();
                callback.onOption(this, ACTION_ONE);
                break;
            case R.id.tv_two:
                dismiss();
                callback.onOption(this, ACTION_TWO);
                break;
            case R.id.tv_three:
                dismiss();
                callback.onOption(this, ACTION_THREE);
                break;
            case R.id.tv_four:
                dismiss();
                callback.onOption(this, ACTION_FOUR);
                break;
            // Cancel produces no callback, so callers cannot tell it apart from any other
            // dismissal.
            case R.id.tv_cancel:
                dismiss();
                break;
        }
    }

    public interface MenuCallback {
        void onOption(MenuDialog dialog, int option);
    }
}
