/*
 * Shows the user's 代币 list page by page. onCreate registers with CallbackDispatcher, builds the
 * adapter over proxyCurrencyList and requests page 1. UserApiClient later answers through the
 * methods tagged "success" or "error". Pull-to-refresh, the nav retry and load-more all go through
 * loadProxyCurrencies, which records in isRefresh whether the reply should replace or extend the
 * list. The inherited pageIndex and pageSize are the paging state shared by the request and the
 * callbacks. Registration in onCreate is paired with unregistration in onDestroy.
 */
package live.eyo.app.ui.home.usercenter.wallet;

import android.os.Bundle;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.R;
import live.eyo.app.base.RefreshLimitActivity;
import live.eyo.app.ui.home.usercenter.model.ProxyCurrencyModel;
import live.eyo.app.ui.home.usercenter.model.ProxyCurrencyParse;
import live.game.CallbackDispatcher;
import live.game.UserApiClient;
import live.game.ProxyCurrencyAdapter;

@ContentView(R.layout.activity_my_wallet_recharge_record)
public class ProxyCurrencyActivity extends RefreshLimitActivity {

    private List<ProxyCurrencyModel> proxyCurrencyList;
    private ProxyCurrencyAdapter adapter;
    /**
     * Set by every loadProxyCurrencies call and read by onCurrenciesLoaded, so a reply replaces
     * the list after a refresh and appends to it after load-more.
     */
    private boolean isRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the first request so the "success" and "error" replies can reach this
        // instance.
        CallbackDispatcher.getInstance().register(this);
        showMessage("代币", 1);
        initViews(savedInstanceState);
        setupList();
        setLoading(true);
        loadProxyCurrencies(true);
    }

    /*初始化数据*/
    private void loadProxyCurrencies(boolean isRefresh) {
        this.isRefresh = isRefresh;
        // A refresh restarts from page 1 and turns load-more back on, which a previous last page
        // may have switched off.
        if (isRefresh) {
            pageIndex = 1;
            recyclerView.setCanLoadMore(true);
        }
        recyclerView.setLoadingMore(true);
        // The last two strings are the callback ids matched by the @CallbackMethod handlers below.
        UserApiClient.getInstance(this).fetchProxyCurrency(this, pageSize, pageIndex, "success", "error");
    }

    private void setupList() {
        proxyCurrencyList = new ArrayList<>();
        refreshLayout.setEnabled(true);
        adapter = new ProxyCurrencyAdapter(this, recyclerView, proxyCurrencyList);
        recyclerView.setAdapter(adapter);
    }

    /*代币列表获取成功*/
    @CallbackMethod(id = "success")
    private void onCurrenciesLoaded(ProxyCurrencyParse parse) {
        setLoading(false);
        refreshLayout.setRefreshing(false);
        // The list is cleared before the emptiness check, so a refresh that returns no items
        // leaves the list empty and the placeholder below appears.
        if (isRefresh) {
            proxyCurrencyList.clear();
            adapter.notifyDataSetChanged();
        }
        if (parse.itemList != null && parse.itemList.size() > 0) {
            proxyCurrencyList.addAll(parse.itemList);
            adapter.notifyDataSetChanged();
            recyclerView.setLoadingMore(false);
            // pageNext from the reply decides whether another load-more may fire.
            recyclerView.setCanLoadMore(parse.pageNext);
        } else {
            recyclerView.setLoadingMore(false);
            if (proxyCurrencyList.size() == 0) {
                showDialogWithText(R.drawable.nothing, "您没有代币哦~", false);
            }
        }
    }


    /*列表获取失败*/
    @CallbackMethod(id = "error")
    private void onLoadError(int code, String message) {
        setLoading(false);
        refreshLayout.setRefreshing(false);
        // The load-more indicator is reset and the list redrawn one second after the failure
        // rather than at once.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setLoadingMore(false);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }, 1000);
        // Undoes the increment made in onLoadMore, so the failed page is asked for again. For
        // example, page 2 fails, pageIndex returns to 1, and the next scroll requests page 2
        // again. Page 1 is never stepped below 1.
        if (pageIndex > 1) {
            pageIndex--;
        }
        // Only an empty list is replaced by the error view; when rows are already shown, the toast
        // alone reports the failure.
        if (proxyCurrencyList.size() == 0) {
            showProgress(message);
        }
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void stopRefreshing() {
        // Runs the base refresh handling first, then reloads from page 1.
        super.stopRefreshing();
        loadProxyCurrencies(true);
    }

    @Override
    public void onLoadMore(CustomRecycler recycler) {
        pageIndex++;
        loadProxyCurrencies(false);
    }

    @Override
    public void onNavClick() {
        setLoading(true);
        loadProxyCurrencies(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "代币页面";
    }
}
