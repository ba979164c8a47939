/*
 * Lists one kind of bill page by page, with the kind chosen by the "action" intent extra. The same
 * code selects both the page title and the UserApiClient method name; unknown codes, including the
 * default 0, mean the game bill. onCreate registers for callbacks, builds the adapter and requests
 * the current page. Refresh, load-more and the nav retry each call loadRecords after adjusting the
 * inherited pageIndex and the isRefresh flag. Replies arrive at the "success" and "error"
 * handlers, which append or replace records and step back a page that yielded nothing.
 */
package live.eyo.app.ui.home.usercenter.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.R;
import live.eyo.app.base.RefreshLimitActivity;
import live.eyo.app.ui.home.usercenter.model.TransactionRecordModel;
import live.eyo.app.ui.home.usercenter.model.TransactionRecordParse;
import live.game.CallbackDispatcher;
import live.game.UserApiClient;
import live.game.TransactionRecordAdapter;

@ContentView(R.layout.activity_my_wallet_recharge_record)
public class TransactionRecordActivity extends RefreshLimitActivity {

    private TransactionRecordAdapter adapter;
    private List<TransactionRecordModel> records = new ArrayList<>();
    private int action;//账单类型（1：游币，2：积分，3：零钱，4：代币，其他：游戏账单）
    private String gameId;
    private String gameName;
    /**
     * Starts true so the first reply replaces the list. onLoadMore sets it to false and
     * stopRefreshing sets it back to true.
     */
    private boolean isRefresh = true;
    private String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallbackDispatcher.getInstance().register(this);
        Intent intent = getIntent();
        action = intent.getIntExtra("action",0);
        gameId = intent.getStringExtra("gameId");
        gameName = intent.getStringExtra("gameName");
        // For example, action 4 with gameName "X" gives "X - 代币明细". getPageName appends "页面" to
        // this title.
        title = action == 1 ? "游币明细" : action == 2 ? "积分明细" : action == 3 ? "零钱明细" : action == 4 ? gameName + " - 代币明细" : "游戏账单";
        showMessageWithTitle(title, "",1);
        initViews(savedInstanceState);
        setupList();
        setLoading(true);
        loadRecords();
    }

    private void loadRecords(){
        // Uses the same action codes as the title mapping above, so action 3 sends
        // "getBalanceBill".
        String method = action == 1 ? "getPlatformBill" : action == 2 ? "getPointsBill" : action == 3 ? "getBalanceBill" : action == 4 ? "getProxyBill" : "getGameBill";
        // gameId is sent for every kind and is null when the extra was not supplied.
        UserApiClient.getInstance(this).fetchTransactions(this,method,gameId,pageSize,pageIndex,"success","error");
    }

    private void setupList(){
        records = new ArrayList<>();
        refreshLayout.setEnabled(true);
        adapter = new TransactionRecordAdapter(this,recyclerView,records,action);
        recyclerView.setAdapter(adapter);
        // Clears any padding the list had, so rows reach the edges.
        recyclerView.setPadding(0, 0, 0, 0);
    }

    @CallbackMethod(id = "success")
    private void onRecordsLoaded(TransactionRecordParse parse){
        setLoading(false);
        refreshLayout.setRefreshing(false);
        // Records are cleared only when the reply has items, so a refresh that returns nothing
        // keeps the rows already shown.
        if (parse.itemList != null && parse.itemList.size() > 0) {
            setLoadingState(false);
            if(isRefresh){
                records.clear();
            }
            records.addAll(parse.itemList);
            adapter.notifyDataSetChanged();
            recyclerView.setLoadingMore(false);
            recyclerView.setCanLoadMore(parse.pageNext);
        } else{
            recyclerView.setLoadingMore(false);
            // An empty page switches load-more off and steps pageIndex back. For example, an empty
            // page 3 leaves pageIndex at 2.
            recyclerView.setCanLoadMore(false);
            if(pageIndex > 1){
                pageIndex--;
            }
            if(records.size() == 0){
                showDialogWithText(R.drawable.nothing, "这里什么都没有", false);
            }
        }
    }

    @CallbackMethod(id = "error")
    private void onLoadError(Object... params) {
        setLoading(false);
        refreshLayout.setRefreshing(false);
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setLoadingMore(false);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }, 1000);
        // Undoes onLoadMore's increment so the same page is asked for again next time; page 1
        // stays at 1.
        if(pageIndex > 1){
            pageIndex--;
        }
        if(records.size() == 0){
            // params[1] is taken as the message text for both the error view and the toast.
            showProgress(params[1].toString());
        }
        Toast.makeText(this,params[1].toString(),Toast.LENGTH_SHORT).show();
    }

    @Override
    public void stopRefreshing() {
        // Replaces the base implementation without calling super; it resets to page 1 and marks
        // the reply as a replacement before reloading.
        pageIndex = 1;
        isRefresh = true;
        loadRecords();
    }

    @Override
    public void onLoadMore(CustomRecycler recycler) {
        pageIndex++;
        isRefresh = false;
        loadRecords();
    }

    @Override
    public void onNavClick() {
        // Retries at the current pageIndex and leaves isRefresh as it was.
        setLoadingState(false);
        setLoading(true);
        loadRecords();
    }

    @Override
    public String getPageName() {
        return title + "页面";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }
}
