/*
 * Declares what a list screen exposes: loading state, ListView, stopping refresh, reset.
 */
package live.game;

import android.widget.ListView;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface ListHost {

    boolean isLoading();
    ListView getListView();
    void stopRefresh();
    void reset();
}
