/*
 * Tells single clicks from double clicks by counting the clicks within a 300 ms window and
 * reporting once when that window ends.
 */
package live.game;

import android.os.Handler;
import android.view.View;

import androidx.core.widget.VideoScrollView;

public class SingleDoubleClickListener implements View.OnClickListener {
    private static int DOUBLE_CLICK_DELAY = 300;
    private int clickCount = 0;
    private Handler handler;

    private Callback callback;
    private VideoScrollView scrollView;

    public interface Callback{
        public void onSingleClick();
        public void onDoubleClick();
    }

    public SingleDoubleClickListener(Callback listener, VideoScrollView scrollView){
        this.callback = listener;
        this.scrollView = scrollView;
        this.handler = new Handler();
    }
    @Override
    public void onClick(View v) {
        // When scrollView.d() returns true, each click is reported as a single click at once,
        // without counting.
        if (scrollView != null && scrollView.d()) {
            callback.onSingleClick();
        }
        else {
            clickCount++;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each click posts its own runnable, but the first one to fire clears the
                    // rest. Two clicks 100 ms apart report one double click at 300 ms.
                    if (clickCount == 1) {
                        callback.onSingleClick();
                    } else if (clickCount >= 2) {
                        callback.onDoubleClick();
                    }
                    handler.removeCallbacksAndMessages(null);
                    clickCount = 0;
                }
            }, DOUBLE_CLICK_DELAY);
        }
    }
}
