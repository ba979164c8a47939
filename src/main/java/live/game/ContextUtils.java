package live.game;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Checks on a Context before delayed work uses it.
 */
public class ContextUtils {

    private ContextUtils() {
    }

    /**
     * False for a null context and for an Activity (also behind a ContextWrapper) that is
     * finishing or destroyed; true otherwise.
     */
    public static boolean isValid(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper && !(current instanceof Activity)) {
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == null || base == current) {
                break;
            }
            current = base;
        }
        if (current == null) {
            return false;
        }
        if (current instanceof Activity) {
            Activity activity = (Activity) current;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }
}
