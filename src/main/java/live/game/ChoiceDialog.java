/*
 * Shows a centered popup with three buttons and turns a tap into one of three option codes for the
 * caller. Each tap dismisses the popup before the callback runs, so the callback sees a dismissed
 * dialog.
 */
package live.game;

import android.app.Activity;
import android.view.View;

public class ChoiceDialog extends BasePopup implements View.OnClickListener {

    /**
     * Option codes passed to ChoiceCallback.onOption. The values 0, 1 and 2 follow the order in
     * which the three clickable views are registered in the constructor.
     */
    public final static int ACTION_FIRST = 0;
    public final static int ACTION_SECOND = 1;
    public final static int ACTION_THIRD = 2;

    private ChoiceCallback callback;

    public ChoiceDialog(Activity activity, ChoiceCallback callback) {
        super(activity);
        setContentLayout(R.layout.layout_choice_dialog);
        this.callback = callback;
        setAnimStyle(R.style.CenterAnimStyle);

        findView(R.id.tv_cancel).setOnClickListener(this);
        findView(R.id.tv_choice_second).setOnClickListener(this);
        findView(R.id.tv_third).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                dismiss();
                callback.onOption(this, ACTION_FIRST);
                break;
            case R.id.tv_choice_second:
                dismiss();
                callback.onOption(this, ACTION_SECOND);
                break;
            case R.id.tv_third:
                dismiss();
                callback.onOption(this, ACTION_THIRD);
                break;
        }
    }

    /**
     * Receives the dialog itself plus one ACTION_ constant. The callback is invoked without a null
     * check, so callers must pass one.
     */
    public interface ChoiceCallback {
        void onOption(ChoiceDialog dialog, int option);
    }
}
