package live.game;

import android.os.Build;
import android.transition.ChangeBounds;
import android.transition.ChangeClipBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.view.View;

import androidx.annotation.RequiresApi;

import java.util.List;

/**
 * default shared transition
 * its contains some common animate
 * If you need to customize your own switthing animation effect,
 * you can inherit this class and rewrite this method
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class DefaultShareTransition implements ShareTransitionProvider {

    /**
     * Stays false unless a subclass sets it; while false the set gets FallbackImageTransform
     * instead of the platform ChangeImageTransform.
     */
    protected boolean useImageTransform = false;

    @Override
    public Transition enterSharedTransition(List<View> sharedView) {
        return createSharedTransitionSet(sharedView);
    }

    @Override
    public Transition returnSharedTransition(List<View> sharedView) {
        return createSharedTransitionSet(sharedView);
    }

    /**
     * Enter and return both build through here, so each call yields a fresh set with new
     * transition instances; nothing is shared between them.
     */
    protected TransitionSet createSharedTransitionSet(List<View> sharedView) {
        TransitionSet transitionSet = new TransitionSet();
        // A null or empty list gives an empty set rather than null, so callers always receive a
        // usable Transition.
        if (sharedView==null||sharedView.size()==0){
            return transitionSet;
        }
        transitionSet.addTransition(new ChangeClipBounds());
        transitionSet.addTransition(new ChangeTransform());
        transitionSet.addTransition(new ChangeBounds());
        transitionSet.addTransition(new ShareElementPathTransition());
        // Use the platform image transform only when enabled, otherwise the fallback one
        if (useImageTransform)
            transitionSet.addTransition(new ChangeImageTransform());
        else
            transitionSet.addTransition(new FallbackImageTransform());
        return transitionSet;
    }

    @Override
    public Transition enterFadeTransition() {
        // A new Fade on every call, so enter and return never share an instance.
        return new Fade();
    }

    @Override
    public Transition returnFadeTransition() {
        return new Fade();
    }

}
