package live.eyo.app.base;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.game.R;

/**
 * Base of the screens that show one paged list with pull-to-refresh and load-more. The layout
 * holds the list as R.id.recycler inside R.id.customize_list_refresh_layout.
 */
public abstract class RefreshLimitActivity extends BaseActivity implements CustomRecycler.LoadingListener {

    public CustomRecycler recyclerView;
    public SwipeRefreshLayout refreshLayout;
    /**
     * 1-based page to request next.
     */
    public int pageIndex = 1;
    public int pageSize = 10;

    /**
     * Finds the list, the refresh layout and the state view, gives the list a vertical layout
     * manager and routes pull-to-refresh to stopRefreshing and load-more to onLoadMore.
     */
    public void initViews(Bundle savedInstanceState) {
        setupUi();
        recyclerView = findViewById(R.id.recycler);
        refreshLayout = findViewById(R.id.customize_list_refresh_layout);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setLoadingListener(this);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                stopRefreshing();
            }
        });
    }

    /**
     * Pull-to-refresh: starts again from page 1. Screens override it to reload.
     */
    public void stopRefreshing() {
        pageIndex = 1;
    }

    @Override
    public void onLoadMore(CustomRecycler recycler) {
    }

    /**
     * A page arrived: list is everything shown and page what this reply brought. Ends the loading
     * and refresh indicators, stops load-more after an empty page, and shows the empty view with
     * emptyText when there is nothing at all.
     */
    protected void onDataLoadedWithEmptyText(List<?> list, List<?> page, String emptyText) {
        setLoading(false);
        refreshLayout.setRefreshing(false);
        recyclerView.setLoadingMore(false);
        if (page == null || page.isEmpty()) {
            recyclerView.setCanLoadMore(false);
        } else {
            recyclerView.setCanLoadMore(true);
        }
        if (list.isEmpty()) {
            // The rows a new search or a reload cleared are forgotten by the adapter too.
            recyclerView.getAdapter().notifyDataSetChanged();
            showDialogWithText(R.mipmap.ic_state_empty, emptyText, false);
        }
    }

    /**
     * A load failed with msg. Ends the indicators and steps back over the page that load-more
     * advanced; the error view with msg replaces the list only when the list is empty.
     */
    protected void onLoadFailed(List<?> list, String msg) {
        setLoading(false);
        refreshLayout.setRefreshing(false);
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setLoadingMore(false);
            }
        }, 1000);
        if (pageIndex > 1) {
            pageIndex--;
        }
        if (list.isEmpty()) {
            showProgress(msg);
        }
    }
}
