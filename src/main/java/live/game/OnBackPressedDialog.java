/*
 * A Dialog whose back press can be intercepted. If a listener is registered and returns true, the
 * press is consumed; if it returns false, or no listener is set, Dialog's own back handling runs.
 */
package live.game;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class OnBackPressedDialog extends Dialog {
    /**
     * Null until it is set. Setting it back to null restores the default back behaviour.
     */
    private BackPressListener listener;

    public OnBackPressedDialog(Context context) {
        super(context);
    }

    public OnBackPressedDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected OnBackPressedDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public void setOnBackPressedListener(BackPressListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBackPressed() {
        if (listener != null) {
            boolean consume = listener.onBackPressed();
            if (!consume) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    public interface BackPressListener {
        boolean onBackPressed();
    }
}
