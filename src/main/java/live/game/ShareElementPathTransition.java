package live.game;

import android.transition.ArcMotion;
import android.transition.ChangeBounds;

/**
 * Moves a shared element between its two places along an arc instead of a straight line, the
 * way Material screen transitions move a view.
 */
public class ShareElementPathTransition extends ChangeBounds {

    public ShareElementPathTransition() {
        setPathMotion(new ArcMotion());
    }
}
