package live.game;

import android.animation.Animator;
import android.transition.ChangeImageTransform;
import android.transition.TransitionValues;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The image transform shared-element transitions use in place of the platform's
 * ChangeImageTransform: it animates an image's matrix only when both ends show a sized drawable
 * (an image still loading has none), and otherwise leaves the image to the bounds transitions.
 */
public class FallbackImageTransform extends ChangeImageTransform {

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues,
                                   TransitionValues endValues) {
        if (!hasSizedDrawable(startValues) || !hasSizedDrawable(endValues)) {
            return null;
        }
        return super.createAnimator(sceneRoot, startValues, endValues);
    }

    private static boolean hasSizedDrawable(TransitionValues values) {
        if (values == null || !(values.view instanceof ImageView)) {
            return false;
        }
        ImageView view = (ImageView) values.view;
        return view.getDrawable() != null && view.getDrawable().getIntrinsicWidth() > 0
                && view.getDrawable().getIntrinsicHeight() > 0;
    }
}
