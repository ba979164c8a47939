/*
 * Shows a paged list of all transactions, fetched through TransactionApi, with results delivered
 * to the methods tagged "successLoad" and "errorLoad". Pull-to-refresh resets to page 1 and
 * replaces the list; load-more advances pageIndex and appends. The isRefresh flag decides whether
 * a successful response clears the list first. The adapter is bound to the same goodsList
 * instance, so it shows changes once notifyDataSetChanged is called.
 */
package live.eyo.app.ui.home.transaction.buyer;

import android.os.Bundle;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.List;

import live.game.BuyerGoodsAdapter;
import live.game.CallbackDispatcher;
import live.game.R;
import live.game.TransactionApi;
import live.eyo.app.base.RefreshLimitActivity;
import live.eyo.app.ui.home.transaction.model.GoodsInfo;
import live.eyo.app.ui.home.transaction.model.GoodsListParse;

/**
 * 交易动态
 */
@ContentView(R.layout.activity_game_list3)
public class TransDynamicActivity extends RefreshLimitActivity {
    private List<GoodsInfo> goodsList = new ArrayList<>();
    private BuyerGoodsAdapter adapter;
    /**
     * Starts true so the first load replaces the list; stopRefreshing sets it true, onLoadMore
     * sets it false, and onNavClick leaves it as it was.
     */
    private boolean isRefresh = true;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallbackDispatcher.getInstance().register(this);
        showMessage("交易动态", 1);
        setupUi();
        initViews(savedInstanceState);
        initList();
        setLoading(true);
        requestList();

    }

    private void initList() {
        // A fresh list is made before the adapter is built, so the adapter and this activity share
        // one instance from here on.
        goodsList = new ArrayList<>();
        refreshLayout.setEnabled(true);
        adapter = new BuyerGoodsAdapter(this, recyclerView, goodsList, 4);
        recyclerView.setAdapter(adapter);
    }

    private void requestList() {
        // pageIndex and pageSize come from RefreshLimitActivity; the two id strings have to match
        // the @CallbackMethod ids below.
        TransactionApi.getInstance(this).fetchAllTransactions(this, pageIndex, pageSize, "successLoad", "errorLoad");
    }

    @CallbackMethod(id = "successLoad")
    private void onListLoaded(GoodsListParse response) {
        setLoading(false);
        refreshLayout.setRefreshing(false);
        setLoadingState(false);
        // On a load-more for page 2, isRefresh is false, so the page-1 items stay and the new
        // items are appended.
        if (isRefresh) {
            goodsList.clear();
        }
        if (response.itemList != null && response.itemList.size() > 0) {
            goodsList.addAll(response.itemList);
        }
        adapter.notifyDataSetChanged();
        recyclerView.setLoadingMore(false);
        // The server's pageNext flag decides whether the footer keeps offering another page.
        recyclerView.setCanLoadMore(response.pageNext);
        // The empty notice appears only when nothing has been collected over all pages.
        if (goodsList.size() == 0) {
            showDialogWithText(R.drawable.info_dialog_default, "暂无记录", false);
        }
    }

    @CallbackMethod(id = "errorLoad")
    private void onListError(Object... args) {
        setLoading(false);
        refreshLayout.setRefreshing(false);
        // The loading-more footer is reset after one second rather than at once.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setLoadingMore(false);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }, 1000);
        // Undoes the increment from onLoadMore so the same page is asked for again. For example, a
        // failure on page 3 sets pageIndex back to 2, and the next load-more requests 3 again; the
        // value never drops below 1.
        if (pageIndex > 1) {
            pageIndex--;
        }
        if (goodsList.size() == 0) {
            // args[1] carries the message text; it replaces the empty list only when there is
            // nothing to show.
            showProgress(args[1].toString());
        }
        Toast.makeText(this, args[1].toString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNavClick() {
        setLoadingState(false);
        setLoading(true);
        requestList();
    }

    @Override
    public void stopRefreshing() {
        pageIndex = 1;
        isRefresh = true;
        requestList();
    }

    @Override
    public void onLoadMore(CustomRecycler recycler) {
        pageIndex++;
        isRefresh = false;
        requestList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "交易动态页面";
    }
}
