/*
 * Each method returns the same androidx Pair built from a view and its transition name.
 */
package live.game;

import android.view.View;

import androidx.core.util.Pair;

/**
 * Builds the (view, transition name) pairs that shared-element transitions take, under the names
 * the callers use.
 */
public class TransitionNameUtils {

    /**
     * Every other method delegates here. For example, create(avatar, "avatar") gives first = the
     * avatar view and second = "avatar".
     */
    public static Pair<View, String> create(View view, String transitionName) {
        return Pair.create(view, transitionName);
    }

    public static Pair<View, String> pair(View view, String transitionName) {
        return create(view, transitionName);
    }

    public static Pair<View, String> createPair(View view, String transitionName) {
        return create(view, transitionName);
    }

    public static Pair<View, String> transitionName(View view, String transitionName) {
        return create(view, transitionName);
    }

    public static Pair<View, String> setTransitionName(View view, String transitionName) {
        return create(view, transitionName);
    }
}
