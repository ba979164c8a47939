/*
 * Shows a paged list of goods for one seller and one action value, both taken from the fragment
 * arguments, inside a host where each page knows its own index and the index shown first. The
 * first load happens once: in onCreateView when the two indices match, or else on the first
 * visibility hint after onCreate, with firstLoad keeping it from repeating. Every request goes
 * through loadGoods, and isRefreshing decides both whether it restarts at page 1 and whether the
 * success handler clears the list before appending.
 */
package live.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.ui.home.transaction.model.GoodsInfo;
import live.eyo.app.ui.home.transaction.model.GoodsListParse;

public class GoodsListFragment extends BaseListFragment {

    private static final String ARG_DATA = "data";
    private static final String ARG_DATA2 = "data2";
    private static final int REQUEST_CODE = 0x801;

    private GoodsAdapter2 adapter;
    private List<GoodsInfo> goodsList;

    private boolean viewCreated;

    private int action = 0;

    private boolean firstLoad = true;

    private boolean isRefreshing = true;
    private String sellerId;

    /**
     * name is accepted but not stored; index and currentIndex are compared in onCreateView to
     * decide whether this page loads as soon as its view exists.
     */
    public static GoodsListFragment newInstance(int index, String name, int action, int currentIndex, String sellerId) {
        GoodsListFragment fragment = new GoodsListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DATA, index);
        args.putInt("action", action);
        args.putString("sellerId", sellerId);
        args.putInt(ARG_DATA2, currentIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewCreated = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // viewCreated becomes true in onCreate, so hints delivered before the fragment is created
        // are ignored and the first load is left to onCreateView.
        if (!viewCreated) {
            return;
        }
        if (firstLoad) {
            setContentState(true);
            loadGoods();
            firstLoad = false;
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                  @Nullable ViewGroup container,
                  @Nullable Bundle savedInstanceState) {
        // Registration has to come before loadGoods below, because the request names this object's
        // handlers by the ids "success" and "error".
        CallbackDispatcher.getInstance().register(this);
        View view = inflater.inflate(R.layout.layout_base_list, null);

        initViews(savedInstanceState, view);
        setupStatusView(view);

        int state = getArguments().getInt(ARG_DATA);
        int key = getArguments().getInt(ARG_DATA2);
        this.action = getArguments().getInt("action");
        sellerId = getArguments().getString("sellerId");

        initAdapter();

        // Load at once when this page is the one shown first
        if (state == key) {
            setContentState(true);
            loadGoods();
            firstLoad = false;

        }

        return view;
    }

    private void initAdapter() {
        goodsList = new ArrayList<>();
        this.refreshLayout.setEnabled(true);

        // Action 1 gets BuyerGoodsAdapter. Because it is stored in a GoodsAdapter2
        // field, it must be a subtype of it.
        if (action == 1) {
            adapter = new BuyerGoodsAdapter(getActivity(), recycler, goodsList, 4);
        } else {
            adapter = new GoodsAdapter2(getActivity(), recycler, goodsList, 4);
        }
        recycler.setAdapter(adapter);
    }

    private void loadGoods() {
        // A refresh restarts at page 1 and turns paging back on; a load-more keeps the pageIndex
        // that onLoadMore already advanced, e.g. a refresh asks for page 1, then two load-mores
        // ask for pages 2 and 3.
        if (isRefreshing) {
            pageIndex = 1;
            recycler.setCanLoadMore(true);
        }
        recycler.setLoadingMore(true);


        TransactionApi.getInstance(getActivity()).fetchSellerOtherGoods(this, pageIndex,pageSize,sellerId,action, "success", "error");
    }

    @CallbackMethod(id = "success")
    private void onGoodsLoaded(GoodsListParse model) {
        setContentState(false);

        // Only a refresh replaces the list; any later page is appended after the items already
        // shown.
        if (isRefreshing) {
            goodsList.clear();
        }

        refreshLayout.setRefreshing(false);
        recycler.setVisibility(View.VISIBLE);

        // A null or empty page adds nothing and skips the notify; showDataOrEmpty then gets both
        // the whole list and this page to pick between data and the empty message.
        if (model.itemList != null && model.itemList.size() > 0) {
            goodsList.addAll(model.itemList);

            recycler.setLoadingMore(false);
            adapter.notifyDataSetChanged();

        }

        super.showDataOrEmpty(goodsList, model.itemList, "暂无相关商品");
    }

    @CallbackMethod(id = "error")
    private void onGoodsError(Object... objects) {
        // objects[1] is read as the message, so the error callback must carry at least two values.
        super.showMoreData(goodsList, objects[1].toString());
    }


    @Override
    protected void onPullRefresh() {
        super.onPullRefresh();
        isRefreshing = true;
        loadGoods();
    }

    @Override
    protected void onRetry() {
        setContentState(true);
        isRefreshing = true;
        loadGoods();
    }

    @Override
    public void onLoadMore(CustomRecycler recycler) {
        // Clearing isRefreshing first keeps the next success from wiping the pages already loaded.
        isRefreshing = false;
        pageIndex++;
        loadGoods();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }
}
