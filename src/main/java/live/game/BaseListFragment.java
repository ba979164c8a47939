package live.game;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.eyo.app.ui.home.HomeActivity;

/**
 * Base of the fragments that show one paged list with pull-to-refresh and load-more. The layout
 * holds the list as R.id.recycler inside R.id.customize_list_refresh_layout. Subclasses load in
 * reloadFirstPage and onLoadMore and report each reply through showData/showDataOrEmpty or
 * showMoreData.
 */
public abstract class BaseListFragment extends BaseFragment implements CustomRecycler.LoadingListener {

    public CustomRecycler recycler;
    public SwipeRefreshLayout refreshLayout;
    public LinearLayoutManager layoutManager;
    /**
     * 1-based page to request next.
     */
    public int pageIndex = 1;
    /**
     * Items a page; PostVideoPagerActivity continues the video list in pages of the same size.
     */
    public int pageSize = 15;

    /**
     * Finds the list and the refresh layout in root, gives the list a vertical layout manager and
     * routes pull-to-refresh to onPullRefresh and load-more to onLoadMore.
     */
    public void initViews(Bundle savedInstanceState, View root) {
        recycler = root.findViewById(R.id.recycler);
        refreshLayout = root.findViewById(R.id.customize_list_refresh_layout);
        layoutManager = new LinearLayoutManager(getActivity());
        recycler.setLayoutManager(layoutManager);
        recycler.setLoadingListener(this);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onPullRefresh();
            }
        });
    }

    /**
     * Pull-to-refresh: starts again from page 1, then reloadFirstPage reloads it.
     */
    protected void onPullRefresh() {
        pageIndex = 1;
        reloadFirstPage();
    }

    /**
     * Does nothing by default; subclasses reload page 1 here.
     */
    protected void reloadFirstPage() {
    }

    @Override
    public void onLoadMore(CustomRecycler recycler) {
    }

    /**
     * A re-tap of the home tab, handed on by the tab to the page it shows: past the second row the
     * list scrolls back to the top, otherwise it refreshes.
     */
    @CallbackMethod(id = "smoothToStartBySub")
    private void onSmoothToStart(HomeActivity.TabPayload payload) {
        if (((LinearLayoutManager) recycler.getLayoutManager()).findFirstVisibleItemPosition() > 1) {
            recycler.smoothScrollToPosition(0);
        } else {
            refreshLayout.setRefreshing(true);
            onPullRefresh();
        }
    }

    /**
     * Shows or hides the error/empty view.
     */
    protected void setErrorState(boolean visible) {
        setPlaceholderState(visible);
    }

    /**
     * A page arrived: list is everything shown and page what this reply brought. Ends the loading
     * and refresh indicators, stops load-more after an empty page, and shows the list, or a plain
     * empty view when there is nothing at all.
     */
    protected void showData(List<?> list, List<?> page) {
        showDataOrEmpty(list, page, "暂无数据");
    }

    /**
     * As showData, with emptyText on the empty view.
     */
    protected void showDataOrEmpty(List<?> list, List<?> page, String emptyText) {
        setContentState(false);
        refreshLayout.setRefreshing(false);
        recycler.setLoadingMore(false);
        if (page == null || page.isEmpty()) {
            recycler.setCanLoadMore(false);
        }
        if (list.isEmpty()) {
            showEmptyState(R.mipmap.ic_state_empty, emptyText, false);
        } else {
            recycler.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The list's rows are gone (a reload or a delete emptied it): the adapter forgets those it drew.
     */
    @Override
    protected void showEmptyState(int imgId, String content, boolean btnVisible) {
        recycler.getAdapter().notifyDataSetChanged();
        super.showEmptyState(imgId, content, btnVisible);
    }

    @Override
    protected void showEmptyStateWithAction(int imgId, String content, boolean btnVisible, String actionText, String actionTag) {
        recycler.getAdapter().notifyDataSetChanged();
        super.showEmptyStateWithAction(imgId, content, btnVisible, actionText, actionTag);
    }

    /**
     * A load failed with msg. Ends the indicators and steps back over the page that load-more
     * advanced; the error view with msg replaces the list only when the list is empty.
     */
    protected void showMoreData(List<?> list, String msg) {
        setContentState(false);
        refreshLayout.setRefreshing(false);
        recycler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recycler.setLoadingMore(false);
            }
        }, 1000);
        if (pageIndex > 1) {
            pageIndex--;
        }
        if (list.isEmpty()) {
            showRefreshError(msg);
        }
    }
}
