/*
 * Shows one tab of the seller's orders, filtered by the action code, as a paged list. Orders come
 * from TransactionApi.fetchOrderList, with results routed to the methods tagged "success" and
 * "error". As in the goods list, pageIndex and replaceOnLoad decide between replacing and
 * appending. A non-empty page carrying a positive orderDuration starts a countdown whose end
 * reloads the first page five seconds later. The fragment is registered with the dispatcher from
 * onCreate() until onDestroyView().
 */
package live.game;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.R;
import live.eyo.app.ui.home.transaction.model.GoodsInfo;
import live.eyo.app.ui.home.transaction.model.GoodsListParse;

/**
 *  卖家 订单管理
 */
public class SellerOrderListFragment extends BaseListFragment {

    /**
     * Tab index of this instance; onCreateView() compares it with titleStyle.
     */
    private int columnCount;
    /**
     * 0、所有订单
     * 1、待买家支付
     * 2、已卖出
     */
    private String action;
    private String titleStyle;


    /**
     * Replaced by a new list in setupAdapter(), which hands that list to the adapter.
     */
    private List<GoodsInfo> orderList = new ArrayList<>();

    private boolean initialized;

    public static final int DEFAULT_DELAY = 1500;

    public static SellerOrderListFragment newInstance(int columnCount, String transfer_str, String action, String titleStyle) {
        SellerOrderListFragment fragment = new SellerOrderListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putInt("columnCount", columnCount);
        args.putString("action", action);
        args.putString("titleStyle", titleStyle);
        return fragment;
    }

    // 可见时是否需要自动加载
    private boolean canAutoLoad = true;

    /**
     * Auto-loads only after onCreate() has run and only while canAutoLoad is set. loadOrders() clears it,
     * and nothing in this class sets it again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!initialized) {
            return;
        }
        if (isVisibleToUser && canAutoLoad) {
            setContentState(true);  // 显示 加载框
            loadOrders();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroyView().
        CallbackDispatcher.getInstance().register(this);
        initialized = true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_goods_manage, null);
        columnCount = (int) getArguments().get("columnCount");
        action = (String) getArguments().get("action");
        titleStyle = (String) getArguments().get("titleStyle");
        setupStatusView(view);
        initViews(savedInstanceState, view);
        setupAdapter();
        // Only the tab whose columnCount equals the numeric titleStyle loads on view creation; the
        // others wait for setUserVisibleHint().
        if (columnCount == Integer.parseInt(titleStyle)) {
            setContentState(true);  // 显示 加载框
            loadOrders();
        }
        return view;
    }


    private GoodsAdapter2 goodsAdapter;

    private void setupAdapter() {
        orderList = new ArrayList<>();
        refreshLayout.setEnabled(true);
        // The adapter gets orderList; each load changes that list and then calls
        // notifyDataSetChanged().
        goodsAdapter = new GoodsAdapter2(getActivity(), recycler, orderList, 8);
        goodsAdapter.setRole(GoodsAdapter2.Role.SELLER);
        recycler.setAdapter(goodsAdapter);
    }

    private void loadOrders() {
        // The callback ids "success" and "error" match the tagged methods below.
        TransactionApi.getInstance(getActivity()).fetchOrderList(this, pageIndex, pageSize, action, "success", "error");
        canAutoLoad = false;
    }

    private boolean replaceOnLoad = true;

    @CallbackMethod(id = "success")
    private void onLoadSuccess(Object... params) {
        setContentState(false);
        refreshLayout.setRefreshing(false);
        // True for first-page and timer reloads, and false for load-more.
        if (replaceOnLoad) {
            orderList.clear();
        }
        GoodsListParse parse = (GoodsListParse) params[0];
        List<GoodsInfo> list = parse.itemList;
        if (list != null && list.size() > 0) {
            orderList.addAll(list);
            recycler.setLoadingMore(false);
            recycler.setCanLoadMore(parse.pageNext);
            goodsAdapter.notifyDataSetChanged();
            // Only a non-empty page restarts the countdown; an empty one leaves any running timer
            // alone.
            startCountdown(parse.orderDuration); // 开始倒计时
        } else {
            recycler.setLoadingMore(false);
            // An empty page after earlier pages only stops the load-more spinner.
            if (orderList.size() == 0) {
                recycler.setEnableLoad(false);
                String style = action;
                switch (style) {
                    case "0":
                        showEmptyState(R.drawable.no_data, "您还没有相关的订单", false);
                        break;
                    case "1":
                        showEmptyState(R.drawable.no_data, "暂无待买家支付", false);
                        break;
                    case "2":
                        showEmptyState(R.drawable.no_data, "暂无已卖出", false);
                        break;
                }
            }
        }
    }

    @CallbackMethod(id = "error")
    private void onLoadError(Object... params) {
        refreshLayout.setRefreshing(false);
        recycler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recycler.setLoadingMore(false);
                recycler.getAdapter().notifyDataSetChanged();
            }
        }, 1000L);
        // Example: load-more moves pageIndex from 2 to 3; if page 3 fails, it drops back to 2, so
        // the next load-more asks for page 3 again.
        if (pageIndex > 1) {
            pageIndex--;
        }

        if (orderList.size() == 0) {
            showRefreshError(params[1].toString());
        }
        Toast.makeText(getActivity(), params[1].toString(), Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void onRetry() {
        setContentState(true);
        loadOrders();
    }

    @Override
    protected void reloadFirstPage() {
        // Unlike the goods list, this does not scroll to the top.
        pageIndex = 1;
        replaceOnLoad = true;
        loadOrders();
    }

    @Override
    public void onLoadMore(CustomRecycler esRecyclerView) {
        pageIndex++;
        replaceOnLoad = false;
        loadOrders();
    }


    private AutoRefreshTimer countdownTimer;

    private Runnable reloadRunnable;

    /**
     * Cancels any earlier countdown so only one is active.
     */
    private void startCountdown(long millis) {
        if (millis > 0) {
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            countdownTimer = new AutoRefreshTimer(millis, 1000);
            countdownTimer.start();
        }

    }

    public class AutoRefreshTimer extends CountDownTimer {

        public AutoRefreshTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // A new runnable is made for each finish and stored so onDestroyView() can remove the
            // one still queued.
            reloadRunnable = new Runnable() {
                @Override
                public void run() {
                    // Shows the pull spinner rather than the loading box; onLoadSuccess() or
                    // onLoadError() turns it off.
                    refreshLayout.setRefreshing(true);
                    pageIndex = 1;
                    replaceOnLoad = true;
                    loadOrders();

                }
            };
            recycler.postDelayed(reloadRunnable, 5000);

        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CallbackDispatcher.getInstance().unregister(this);
        // Cancelling the timer and the queued reload keeps a fetch from firing against a destroyed
        // view.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (reloadRunnable != null && recycler != null) {
            recycler.removeCallbacks(reloadRunnable);
        }
    }
}
