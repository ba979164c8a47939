package live.game;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * The SDK's floating menu on a game's screen: the floating ball, which FloatingButtonHelper drags,
 * docks, expands and marks with the red dot. One ball is shown at a time, on the Activity that
 * opened it; its position is kept in DataCache, so a ball built anew comes back where it was.
 */
public class FloatingMenu {

    private static FloatingButtonHelper helper;
    private static Activity host;

    private FloatingMenu() {
    }

    /**
     * Puts the ball on the game's Activity (the context), shown after the helper's short delay.
     * The ball's views are added over the content when the Activity's layout has none. Nothing
     * changes while the ball is already on this Activity; a ball on another one is taken off.
     */
    public static void open(Context context) {
        Activity activity = (Activity) context;
        if (helper != null && host == activity) {
            return;
        }
        close(host);
        if (activity.findViewById(R.id.eyo_sdk_suspension_ball) == null) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            LayoutInflater.from(activity).inflate(R.layout.include_floating_ball, content, true);
        }
        host = activity;
        helper = new FloatingButtonHelper(activity);
        helper.delayShow();
    }

    /**
     * Takes the ball off the Activity, if it is there.
     */
    public static void close(Activity activity) {
        if (helper != null && host == activity) {
            helper.detach();
            helper = null;
            host = null;
        }
    }

    /**
     * Shows the ball again, for example after it was dragged onto the delete target, which only
     * hides it: the ball is built anew at its last position.
     */
    public static void showEntry(Activity activity) {
        close(activity);
        open(activity);
    }
}
