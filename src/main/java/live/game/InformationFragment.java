/*
 * Shows a paged list of information items for one game. The first load starts in onCreateView when
 * the position argument is 0; otherwise it starts in setUserVisibleHint once the fragment has been
 * created and becomes visible. Each request goes through UserGameService with the callback ids
 * "success" and "error", and CallbackDispatcher routes those to onSuccess and onError.
 * reloadFirstPage and onLoadMore set pageIndex and refreshing before they request. onSuccess
 * either replaces or appends the items and takes load-more availability from isPageNext. onDestroy
 * undoes the registrations made in onCreateView and initAdapter.
 */
package live.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.ui.home.game.model.InformationListParse;
import live.eyo.app.ui.home.game.model.InformationModel;

public class InformationFragment extends BaseListFragment {
    /**
     * The key under which the adapter listens to GameDownloadManager. onDestroy removes it again
     * with the same key.
     */
    private static final String FRAGMENT_TAG = "InformationFragment";
    private static final String ARG_DATA = "data";
    private static final String ARG_GAME_ID = "gameId";
    /**
     * Sent with every list request. On teardown in onDestroy(), GameDownloadManager removes the group with
     * this id.
     */
    private static final int requestId = 20190306;
    private String gameId;
    /**
     * Set in onCreate and never cleared. Before it is set, visibility reports are ignored.
     */
    private boolean created;
    /**
     * When true, the next successful page replaces items; when false, it is appended. It starts
     * true so the first page fills the empty list.
     */
    private boolean refreshing = true;
    /**
     * Every request clears this and onDestroy() sets it again, so repeated visibility reports trigger at
     * most one load in between.
     */
    private boolean needsLoad = true;

    private List<InformationModel> items;
    private InformationAdapter2 adapter;

    /**
     * position is stored under ARG_DATA, and onCreateView loads immediately only when it is 0.
     */
    public static InformationFragment newInstance(int position, String title,
                                                  String gameId) {
        InformationFragment fragment = new InformationFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DATA, position);
        args.putString(ARG_GAME_ID, gameId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility reports that arrive before onCreate() has set created are ignored and do not load.
        if (!created) {
            return;
        }

        if (isVisibleToUser && needsLoad) {
            setContentState(true);
            requestData();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Lets the "success", "error" and "refreshData" callback methods reach this fragment. onDestroy()
        // unregisters it.
        CallbackDispatcher.getInstance().register(this);
        View v = inflater.inflate(R.layout.fragment_list, null);
        setupStatusView(v);
        initViews(savedInstanceState, v);
        // The arguments are non-null only when the fragment was built through newInstance.
        int data = getArguments().getInt(ARG_DATA);
        gameId = getArguments().getString(ARG_GAME_ID);
        // Must run before any requestData call, because onSuccess writes into items and adapter.
        initAdapter();
        // Any other value defers the first load to setUserVisibleHint() when the fragment becomes visible.
        if (data == 0) {
            setContentState(true);
            requestData();
        }

        return v;
    }

    public void initAdapter() {
        items = new ArrayList<>();
        refreshLayout.setEnabled(true);

        adapter = new InformationAdapter2(getActivity(), recycler, items);
        recycler.setAdapter(adapter);

        // The adapter receives GameDownloadManager events under FRAGMENT_TAG until onDestroy
        // removes it.
        GameDownloadManager.getInstance(getActivity()).addListener(FRAGMENT_TAG, adapter);
    }

    private void requestData() {
        // "success" and "error" must match the @CallbackMethod ids below, or the results never
        // arrive here.
        UserGameService.getInstance(getActivity()).loadGameInformationList(this, pageSize, pageIndex, gameId, requestId, "success", "error");
        // Cleared as soon as the request is sent, not when it completes, so a failed load is not
        // repeated on the next visibility report.
        needsLoad = false;
    }

    @CallbackMethod(id = "refreshData")
    private void refreshData() {
        reloadFirstPage();
    }

    @CallbackMethod(id = "success")
    private void onSuccess(InformationListParse data) {
        setContentState(false);
        refreshLayout.setRefreshing(false);
        setPlaceholderState(false);
        // Example: a pull-to-refresh sets refreshing to true, so page 1 replaces the list. Loading
        // more sets it to false, so page 2 is appended after the existing rows.
        if (refreshing) {
            items.clear();
        }

        List<InformationModel> datas = data.getItemList();
        if (datas != null && datas.size() > 0) {
            setPlaceholderState(false);
            items.addAll(datas);
            adapter.notifyDataSetChanged();
            recycler.setLoadingMore(false);
            // Whether more pages can be loaded comes only from the server's isPageNext flag.
            recycler.setCanLoadMore(data.isPageNext());
        } else {
            adapter.notifyDataSetChanged();
            recycler.setLoadingMore(false);
            recycler.setCanLoadMore(data.isPageNext());
            // The empty state is shown only when nothing is listed at all. An empty later page
            // keeps the rows already shown.
            if (items.size() == 0) {
                showEmptyState(R.mipmap.ic_state_empty, "暂无资讯", false);
            }
        }
    }

    @CallbackMethod(id = "error")
    private void onError(Object... args) {
        setContentState(false);
        refreshLayout.setRefreshing(false);
        // The loading-more flag is reset and the list redrawn only after a 1000 ms delay.
        recycler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recycler.setLoadingMore(false);
                recycler.getAdapter().notifyDataSetChanged();
            }
        }, 1000);

        // Undoes onLoadMore's increment so the next load asks for the same page. Example: if page
        // 3 fails, pageIndex drops back to 2 and the next load-more requests 3 again. Page 1 is
        // never decremented.
        if (pageIndex > 1) {
            pageIndex--;
        }

        if (items.size() == 0) {
            // Expects the error message at args[1], so fewer than two arguments throws
            // ArrayIndexOutOfBoundsException.
            showRefreshError(args[1].toString());
        }
        Toast.makeText(getActivity(), args[1].toString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onRetry() {
        // Retries with pageIndex and refreshing left as they are, so the page that failed is
        // requested again.
        setPlaceholderState(false);
        setContentState(true);
        requestData();
    }

    @Override
    protected void reloadFirstPage() {
        pageIndex = 1;
        refreshing = true;
        requestData();
    }

    @Override
    public void onLoadMore(CustomRecycler recycler) {
        pageIndex++;
        refreshing = false;
        requestData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
        GameDownloadManager.getInstance(getActivity()).removeListener(FRAGMENT_TAG);
        GameDownloadManager.getInstance(getActivity()).removeGroup(requestId);
        needsLoad = true;
    }
}
