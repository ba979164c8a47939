/*
 * Shows a paged list of goods transactions in a recycler and loads them through UserGameService,
 * with replies delivered through CallbackDispatcher to the methods tagged success and error. Loads
 * start only from search, onRetry or the recycler's load-more, never at creation. A load with
 * clear set restarts from firstPageIndex and marks refreshing, so the reply replaces the list
 * instead of appending to it. Each reply also broadcasts the total item count under the
 * tabTotalCount id.
 */
package live.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;
import com.drararia.custom_library.view.recyclerview.ScrollLinearLayoutManager;

import java.util.ArrayList;

import live.eyo.app.ui.home.transaction.model.GoodsInfo;
import live.eyo.app.ui.home.transaction.model.GoodsListParse;

public class GoodsListFragment2 extends BaseListFragment {

    private GoodsAdapter3 adapter;
    /**
     * Shared with the adapter, which renders it; changes become visible only after
     * notifyDataSetChanged.
     */
    private ArrayList<GoodsInfo> goodsList;

    /**
     * Set by each loadGoods call and read when a reply arrives, so it describes the most recent
     * request.
     */
    private boolean refreshing;
    private boolean created;
    private boolean firstLoad = true;
    /**
     * Sent with every request, including load-more pages, until the next search replaces it; null
     * before the first search.
     */
    private String keyword;
    // The page index the base class starts from, kept so a fresh load can start over.
    private final int firstPageIndex = pageIndex;

    public static GoodsListFragment2 newInstance(int index, String typeId) {
        GoodsListFragment2 lf = new GoodsListFragment2();
        Bundle args = new Bundle();
        lf.setArguments(args);
        return lf;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!created)
            return;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CallbackDispatcher.getInstance().register(this);
        View view = inflater.inflate(R.layout.include_recycler_view, null);
        setupStatusView(view);
        // initRecycler dereferences refreshLayout and recycler, so these must be set up before it
        // runs.
        initViews(savedInstanceState, view);

        initRecycler();

        return view;
    }

    private void initRecycler() {
        goodsList = new ArrayList<>();
        // Pull-to-refresh is turned off; new data comes only from search, retry or load-more.
        refreshLayout.setEnabled(false);
        adapter = new GoodsAdapter3(getActivity(), recycler, goodsList, 4);
        recycler.setLayoutManager(new ScrollLinearLayoutManager(getActivity(), 1, recycler));
        recycler.setAdapter(adapter);
    }

    private void loadGoods(boolean clear) {
        refreshing = clear;
        // Only a fresh load resets the page; load-more keeps the index that onLoadMore already
        // advanced.
        if (clear) pageIndex = firstPageIndex;
        // "success" and "error" must match the @CallbackMethod ids below. The register call in onCreateView()
        // has to come first, or the replies have nowhere to go.
        UserGameService.getInstance(getActivity()).loadTransactions(this, pageSize, pageIndex, keyword, "success", "error");
        firstLoad = false;
    }


    public void search(String keyword) {
        this.keyword = keyword;
        setContentState(true);
        loadGoods(true);
    }

    @CallbackMethod(id = "success")
    private void onGoodsLoaded(GoodsListParse parse) {
        setContentState(false);
        recycler.setLoadingMore(false);
        // Old rows are dropped only when the reply arrives, so they stay on screen while a search
        // is in flight.
        if (refreshing) goodsList.clear();
        CallbackDispatcher.getInstance().invokeCallbacks("tabTotalCount", getActivity(),
                true, 2, parse.itemTotal);
        // An empty page shows the empty state only when nothing was loaded before; an empty later
        // page leaves the existing rows in place.
        if (parse.itemList != null && parse.itemList.size() > 0) {
            goodsList.addAll(parse.itemList);
            recycler.setVisibility(View.VISIBLE);
        } else {
            if (goodsList.size() == 0) {
                recycler.setEnableLoad(false);
                showEmptyState(R.drawable.general_no_trans, "暂无交易信息", false);
            }
        }
        adapter.setStats(parse.onSaleCount, parse.saleOutCount, parse.income);
        adapter.notifyDataSetChanged();
        recycler.setLoadingMore(false);
        // The server's pageNext flag decides whether the recycler will ask for another page.
        recycler.setCanLoadMore(parse.pageNext);
    }

    @CallbackMethod(id = "error")
    private void onGoodsError(Object... ev) {
        setContentState(false);
        // Undoes the increment from onLoadMore so the next load-more asks for the same page again:
        // a failed page 3 sets the index back to 2, and the next onLoadMore requests 3 again.
        if (!refreshing) pageIndex--;
        recycler.setLoadingMore(false);
        // The message is taken from the second reply argument, so an error reply must carry at
        // least two values.
        showRefreshError(ev[1].toString());
    }

    @Override
    protected void onRetry() {
        // Repeats the last search with the current keyword, starting from the first page.
        setContentState(true);
        loadGoods(true);
    }

    @Override
    public void onLoadMore(CustomRecycler recycler) {
        pageIndex++;
        loadGoods(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreateView().
        CallbackDispatcher.getInstance().unregister(this);
    }
}
