/*
 * Dialog whose back key can be taken over by a BackPressListener, which decides whether the
 * default back handling runs.
 */
package live.game;

import android.app.Dialog;
import android.content.Context;

public class BackInterceptDialog extends Dialog {
    private BackPressListener backPressListener;

    public BackInterceptDialog(Context context) {
        super(context);
    }

    public BackInterceptDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected BackInterceptDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * 设置返回键按下时的回调监听
     */
    public void setBackPressListener(BackPressListener listener) {
        // Passing null restores plain Dialog behaviour, since onBackPressed then falls through to
        // the superclass.
        this.backPressListener = listener;
    }

    @Override
    public void onBackPressed() {
        // 如果设置了监听器，先回调监听器
        if (backPressListener != null) {
            // The listener runs first; only a false return lets the default handling, which
            // cancels the dialog when it is cancelable, proceed.
            boolean intercepted = backPressListener.handleBackPress();
            // 如果监听器返回true，表示已经处理，不执行默认的返回操作
            if (!intercepted) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 返回键按下回调接口
     */
    public interface BackPressListener {
        /**
         * 处理返回键按下事件
         *
         * @return 是否拦截，true表示已处理不执行Dialog的dismiss，false表示继续执行默认操作
         */
        boolean handleBackPress();
    }
}
