/*
 * Shows one integer value and a confirm button that closes the popup and then invokes an optional
 * callback.
 */
package live.game;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public class ValueDialog extends BasePopup {

    public ValueDialog(Activity activity, int value, final ConfirmCallback callback) {
        super(activity);
        setAnimStyle(0);
        setContentLayout(R.layout.layout_value_dialog);

        TextView valueView = (TextView) findView(R.id.tv_value);
        // Concatenating with "" turns the int into its decimal text; for example 42 shows "42".
        valueView.setText(value + "");

        findView(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes first; with a null callback the click only dismisses.
                dismiss();
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        });
    }

    public interface ConfirmCallback {
        void onConfirm();
    }
}
