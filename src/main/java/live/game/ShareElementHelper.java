package live.game;

import android.app.Activity;
import android.app.SharedElementCallback;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import com.hw.ycshareelement.transition.ShareElementInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shared-element screen transitions. The screen a user leaves builds its start options from its
 * provider's elements; the screen that opens binds its provider, which postpones its entry until
 * its elements are laid out, and on finishing hands its elements back in the result, so the first
 * screen can bring the matching element into view before the return transition runs. Elements are
 * matched by their order in each provider.
 */
public class ShareElementHelper {

    private static final String KEY_ELEMENTS = "share_elements";
    private static final String NAME_PREFIX = "share_element_";

    private static final Map<Activity, ShareElementInfoProvider> bound = new WeakHashMap<>();

    /** Start options that share the provider's element views with the screen being started. */
    public static Bundle buildOptions(Activity activity, final ShareElementInfoProvider provider) {
        ShareElementInfo[] infos = provider.getShareElementInfos();
        List<Pair<View, String>> pairs = new ArrayList<>();
        for (int i = 0; i < infos.length; i++) {
            View view = infos[i].getView();
            if (view != null) {
                String name = ViewCompat.getTransitionName(view);
                if (name == null) {
                    name = NAME_PREFIX + i;
                    ViewCompat.setTransitionName(view, name);
                }
                pairs.add(Pair.create(view, name));
            }
        }
        // On the way back the provider may point at another view (e.g. the screenshot the user
        // ended on), so the elements are mapped again then.
        activity.setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                mapByOrder(provider, names, sharedElements);
            }
        });
        @SuppressWarnings("unchecked")
        Pair<View, String>[] array = pairs.toArray(new Pair[0]);
        return ActivityOptionsCompat.makeSceneTransitionAnimation(activity, array).toBundle();
    }

    /** Binds the opening screen's elements; its entry waits for startTransition or prepareTransition. */
    public static void bind(Activity activity, ShareElementInfoProvider provider) {
        bound.put(activity, provider);
        activity.postponeEnterTransition();
    }

    /** Hands the screen's elements back to the screen that started it, then forgets them. */
    public static void unbind(Activity activity, ShareElementInfoProvider provider) {
        Intent data = new Intent();
        data.putParcelableArrayListExtra(KEY_ELEMENTS,
                new ArrayList<>(Arrays.asList(provider.getShareElementInfos())));
        activity.setResult(Activity.RESULT_OK, data);
        bound.remove(activity);
    }

    /** Sets the transitions on the bound elements and lets the screen's entry run now. */
    public static void startTransition(Activity activity) {
        final ShareElementInfoProvider provider = bound.get(activity);
        if (provider != null) {
            List<View> views = new ArrayList<>();
            for (ShareElementInfo info : provider.getShareElementInfos()) {
                if (info.getView() != null) {
                    views.add(info.getView());
                }
            }
            ShareTransitionProvider transitions = new DefaultShareTransition();
            Window window = activity.getWindow();
            window.setSharedElementEnterTransition(transitions.enterSharedTransition(views));
            window.setSharedElementReturnTransition(transitions.returnSharedTransition(views));
            window.setEnterTransition(transitions.enterFadeTransition());
            window.setReturnTransition(transitions.returnFadeTransition());
            activity.setEnterSharedElementCallback(new SharedElementCallback() {
                @Override
                public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                    mapByOrder(provider, names, sharedElements);
                }
            });
        }
        activity.startPostponedEnterTransition();
    }

    /** Like startTransition, once the screen's views have been laid out. */
    public static void prepareTransition(final Activity activity) {
        final View decor = activity.getWindow().getDecorView();
        decor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                decor.getViewTreeObserver().removeOnPreDrawListener(this);
                startTransition(activity);
                return true;
            }
        });
        decor.invalidate();
    }

    /**
     * On coming back from a screen that handed its elements back: gives them to the callback, which
     * may bring the matching view into place, and runs the return transition once that is laid out.
     */
    public static void handleReenter(final Activity activity, int resultCode, Intent data,
                                     ShareElementCallback callback) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        List<ShareElementInfo> infos = data.getParcelableArrayListExtra(KEY_ELEMENTS);
        if (infos == null || infos.isEmpty()) {
            return;
        }
        activity.postponeEnterTransition();
        callback.onShareElementsReady(infos);
        final View decor = activity.getWindow().getDecorView();
        decor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                decor.getViewTreeObserver().removeOnPreDrawListener(this);
                activity.startPostponedEnterTransition();
                return true;
            }
        });
        decor.invalidate();
    }

    /** Pairs the transition's names, in order, with the provider's element views. */
    private static void mapByOrder(ShareElementInfoProvider provider, List<String> names,
                                   Map<String, View> sharedElements) {
        ShareElementInfo[] infos = provider.getShareElementInfos();
        sharedElements.clear();
        for (int i = 0; i < names.size() && i < infos.length; i++) {
            View view = infos[i].getView();
            if (view != null) {
                ViewCompat.setTransitionName(view, names.get(i));
                sharedElements.put(names.get(i), view);
            }
        }
    }
}
