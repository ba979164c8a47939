/*
 * Lists the buyer's orders for one action value in a paged list that loads when its page is first
 * shown or is the starting page, and reloads on pull, retry, load-more and a timer. loadOrders
 * resets to page 1 when isRefreshing is set and always clears firstLoad, and the "success" handler
 * replaces or appends items. For action 0, a first order with status 0 starts an OrderRefreshTimer
 * whose end brings a full reload 5000 ms later. Deletion runs through a confirmation dialog, a
 * delete request and the "successDelete" handler, which also broadcasts "refreshTransaction" so
 * other registered screens reload while this one skips its own broadcast.
 */
package live.game;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.ui.home.transaction.model.GoodsInfo;
import live.eyo.app.ui.home.transaction.model.GoodsListParse;

public class OrderListFragment extends BaseListFragment implements GoodsAdapter2.GoodsActionListener {

    private static final String ARG_DATA = "data";
    private static final String ARG_DATA2 = "data2";
    private static final int REQUEST_CODE = 0x801;

    private GoodsAdapter2 adapter;
    private List<GoodsInfo> goodsList;

    private boolean viewCreated;
    private OrderRefreshTimer refreshTimer;
    private Runnable reloadTask;
    private int action = 0;

    private boolean firstLoad = true;

    private boolean isRefreshing = true;
    private Dialog deleteDialog;
    private GoodsInfo selectedGoods;

    /**
     * name is not stored; index and currentIndex are compared in onCreateView to decide on an
     * immediate load.
     */
    public static OrderListFragment newInstance(int index, String name, int action, int currentIndex) {
        OrderListFragment fragment = new OrderListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DATA, index);
        args.putInt("action", action);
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
        if (!viewCreated) {
            return;
        }
        // Loads only on a visible hint while firstLoad is still true; since loadOrders clears
        // firstLoad, later hints do nothing.
        if (isVisibleToUser && firstLoad) {
            setContentState(true);
            loadOrders();
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                  @Nullable ViewGroup container,
                  @Nullable Bundle savedInstanceState) {
        CallbackDispatcher.getInstance().register(this);
        View view = inflater.inflate(R.layout.layout_base_list, null);

        initViews(savedInstanceState, view);
        setupStatusView(view);

        // This local holds the page index and shadows the field; the field gets the "action"
        // argument on the next line, and the comparison below uses the local.
        int action = getArguments().getInt(ARG_DATA);
        int key = getArguments().getInt(ARG_DATA2);
        this.action = getArguments().getInt("action");

        initAdapter();

        // Load at once when this page is the one shown first
        if (action == key) {
            setContentState(true);
            loadOrders();

        }

        return view;
    }

    private void initAdapter() {
        goodsList = new ArrayList<>();
        this.refreshLayout.setEnabled(true);
        // Registering this as the action listener routes onAction and onRemove from the rows back
        // to this fragment.
        adapter = new GoodsAdapter2(getActivity(), recycler, goodsList, 8);
        adapter.setActionListener(this);

        recycler.setAdapter(adapter);
    }

    private void loadOrders() {
        if (isRefreshing) {
            pageIndex = 1;
            recycler.setCanLoadMore(true);
        }
        recycler.setLoadingMore(true);

        TransactionApi.getInstance(getActivity()).fetchBuyerOrders(this, pageIndex,pageSize,action, "success", "error");
        // Cleared on every call, not only the first, so once any load has started,
        // setUserVisibleHint never loads again.
        firstLoad = false;
    }

    @CallbackMethod(id = "success")
    private void onOrdersLoaded(GoodsListParse model) {
        setContentState(false);

        if (isRefreshing) {
            goodsList.clear();
        }

        refreshLayout.setRefreshing(false);
        recycler.setVisibility(View.VISIBLE);

        if (model.itemList != null && model.itemList.size() > 0) {
            goodsList.addAll(model.itemList);

            recycler.setLoadingMore(false);
            adapter.notifyDataSetChanged();

            // Only the first item is checked: with action 0 and its orderStatus 0, its
            // orderDuration becomes the countdown length in milliseconds, as CountDownTimer reads
            // it.
            if (action == 0 && model.itemList.get(0).orderStatus == 0) {
                startCountDown(model.itemList.get(0).orderDuration);
            }
        }

        super.showDataOrEmpty(goodsList, model.itemList, "您还没有相关订单");
    }

    @CallbackMethod(id = "error")
    private void onOrdersError(Object... objects) {
        // objects[1] is read as the message, so the error callback must carry at least two values.
        super.showMoreData(goodsList, objects[1].toString());
    }

    @Override
    public void onRemove(GoodsInfo info) {
    }


    @Override
    protected void onPullRefresh() {
        super.onPullRefresh();
        // Scrolling to the top before the reload keeps the view at the start of the list that page
        // 1 will replace.
        recycler.smoothScrollToPosition(0);
        isRefreshing = true;
        loadOrders();
    }

    @Override
    protected void onRetry() {
        setContentState(true);
        isRefreshing = true;
        loadOrders();
    }

    @Override
    public void onLoadMore(CustomRecycler recycler) {
        isRefreshing = false;
        pageIndex++;
        loadOrders();
    }

    @Override
    public void onAction(GoodsInfo info, int menuId) {
        selectedGoods = info;
        // Only menuId 1 opens the delete dialog; any other id just records selectedGoods.
        if (menuId != 0 && menuId == 1) {
            // The dialog is built once and reused; its listener reads selectedGoods at click time,
            // and onAction sets it before every show, so the latest chosen order is the one
            // deleted.
            if (deleteDialog == null) {
                deleteDialog = DialogUtils.createDefaultDialog(getActivity(), "订单删除后不可恢复，确定要删除嘛？",true,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Only button index 0 starts the delete; any other index does
                                // nothing here.
                                if (i == 0) {
                                    deleteOrder();
                                }
                            }
                        });
            }
            deleteDialog.show();
        }
    }

    private void deleteOrder() {
        showLoading("正在删除订单");
        TransactionApi.getInstance(getActivity()).deleteOrder(this, selectedGoods.orderId,"successDelete", "errorDelete");
    }

    @CallbackMethod(id = "successDelete")
    private void onDeleteSuccess() {
        hideLoading();
        Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
        // The removed object is the instance the row handed to onAction; when the list empties,
        // the empty state replaces the adapter refresh.
        goodsList.remove(selectedGoods);
        if (goodsList.size() == 0) {
            showEmptyState(R.drawable.icon_empty, " 您还没有相关订单",false);
        } else {
            adapter.notifyDataSetChanged();
        }
        // this is passed along as the source so onTransactionChanged in this same fragment can
        // recognise its own broadcast and skip a reload it does not need.
        CallbackDispatcher.getInstance().invokeCallbacksForTarget("refreshTransaction", true, this);
    }

    @CallbackMethod(id = "refreshTransaction")
    private void onTransactionChanged(Object source) {
        // Any other source triggers a full pull refresh from page 1.
        if (source != this) {
            onPullRefresh();
        }
    }

    @CallbackMethod(id = "errorDelete")
    private void onDeleteError(Object... objects) {
        hideLoading();
        Toast.makeText(getActivity(), objects[1].toString(), Toast.LENGTH_SHORT).show();
    }

    private void startCountDown(long duration) {
        // Non-positive durations start nothing; a new timer cancels the running one so only one
        // countdown ends in a reload. E.g. 30000 ms finishes after 30 s, and the reload follows
        // about 5 s later.
        if (duration > 0) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            refreshTimer = new OrderRefreshTimer(duration, 1000);
            refreshTimer.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        // Removing the posted reloadTask keeps a reload scheduled by an ended countdown from
        // running after the fragment is destroyed.
        if (reloadTask != null) {
            recycler.removeCallbacks(reloadTask);
        }
    }

    /**
     * When the countdown ends it waits 5000 ms, then reloads. isRefreshing is set, so the reload
     * replaces the list from the first page.
     */
    public class OrderRefreshTimer extends CountDownTimer {

        public OrderRefreshTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Each finish stores a fresh runnable in reloadTask so onDestroy can take the most
            // recently posted one off the recycler's queue.
            reloadTask = new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    isRefreshing = true;
                    loadOrders();
                }
            };
            recycler.postDelayed(reloadTask, 5000);
        }
    }
}
