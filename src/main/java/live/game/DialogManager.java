/*
 * Process-wide stack of open BaseDialog instances, newest first. Each dialog pushes itself in
 * onCreate and pops itself in onDestroy. When a dialog is pushed, the previous top is hidden after
 * a short delay if it shows a background. When one is popped, the new top is shown, re-shaded and
 * resumed, and dismissAll closes every tracked dialog at once.
 */
package live.game;

import android.app.FragmentTransaction;
import android.os.Handler;

import java.util.LinkedList;

public class DialogManager {

    /**
     * The head is the top dialog: push adds to the front and getFirst reads it.
     */
    private LinkedList<BaseDialog> dialogStack = new LinkedList<BaseDialog>();
    private Handler handler;
    private static DialogManager instance = null;

    /**
     * The Handler binds to the thread of the first call, so that call must come from a thread with
     * a Looper.
     */
    public synchronized static DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    private DialogManager() {
        handler = new Handler();
    }

    public void push(BaseDialog d) {

        if (dialogStack.size() > 0) {
            final BaseDialog top = dialogStack.getFirst();
            if (top.shouldShowBackground()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked after 180 ms. The hide is skipped if the fragment has no manager
                        // by then, or if that dialog is back on top, for example because the newer
                        // one was already popped.
                        if (top.getFragmentManager() != null && dialogStack.peekFirst() != top) {
                            FragmentTransaction trs = top.getFragmentManager().beginTransaction();
                            trs.hide(top);
                            trs.commitAllowingStateLoss();
                        }
                    }
                }, 180);
            }
        }
        dialogStack.push(d);

    }

    public void pop(BaseDialog d) {
        if (dialogStack.contains(d)) {
            dialogStack.remove(d);
        }
        if (dialogStack.size() > 0) {
            final BaseDialog b = dialogStack.getFirst();
            if (b.shouldShowBackground()) {
                FragmentTransaction trs = b.getFragmentManager().beginTransaction();
                trs.show(b);
                trs.commitAllowingStateLoss();
                b.applyBackground();
                b.onResume();
            }
        }
    }

    public void remove(BaseDialog d) {
        dialogStack.remove(d);
    }

    public int getStackSize() {
        return dialogStack.size();
    }


    public void dismissAll() {
        // Iterates over a copy made before the stack is cleared, because each dismiss may lead to
        // onDestroy and pop(), which changes dialogStack.
        LinkedList<BaseDialog> stackCopy =new  LinkedList<BaseDialog>(dialogStack);
        dialogStack.clear();
        for(BaseDialog dialog : stackCopy) {
            dialog.dismiss();
        }
        stackCopy.clear();
    }
}
