/*
 * Lists the user's prizes page by page. loadPrizes starts a fetch using pageSize and pageIndex
 * from RefreshLimitActivity, and the "success" and "error" callbacks update prizeItems, the list
 * the adapter shows. A refresh (first load, stopRefreshing or nav retry) resets pageIndex to 1 and
 * replaces the list; onLoadMore advances pageIndex first and then appends. isRefresh records which
 * kind of request is pending, so the reply knows whether to clear.
 */
package live.eyo.app.ui.home.usercenter.wallet;

import android.os.Bundle;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.List;

import live.game.CallbackDispatcher;
import live.game.PrizeAdapter;
import live.game.R;
import live.game.UserApiClient;
import live.eyo.app.base.RefreshLimitActivity;
import live.eyo.app.ui.home.usercenter.model.PrizeItemModel;
import live.eyo.app.ui.home.usercenter.model.PrizeItemParse;

/**
 * 我的奖品
 */

@ContentView(R.layout.activity_my_prize_record)
public class MyPrizeRecordActivity extends RefreshLimitActivity {

    private List<PrizeItemModel> prizeItems;
    private PrizeAdapter prizeAdapter;

    private boolean isRefresh = true;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        CallbackDispatcher.getInstance().register(this);

        showMessage("我的奖品", 1);

        setupUi();

        // initViews(bundle) runs before initList, which uses refreshLayout and recyclerView.
        initViews(bundle);
        initList();

        setLoading(true);
        loadPrizes(true);
    }

    /**
     * 初始化列表
     */
    private void initList() {
        prizeItems = new ArrayList<>();

        refreshLayout.setEnabled(true);

        // The adapter holds the same list object, so clear and addAll followed by
        // notifyDataSetChanged change what it shows.
        prizeAdapter = new PrizeAdapter(this, recyclerView, prizeItems);

        recyclerView.setAdapter(prizeAdapter);
    }

    private void loadPrizes(boolean isRefresh) {
        this.isRefresh = isRefresh;

        if (isRefresh) {
            recyclerView.setCanLoadMore(true);

            pageIndex = 1;
        }

        recyclerView.setLoadingMore(true);
        UserApiClient.getInstance(this).fetchPrizes(this, pageSize, pageIndex, "success", "error");
    }

    @CallbackMethod(id = "success")
    private void onPrizesLoaded(PrizeItemParse result) {
        setLoading(false);
        refreshLayout.setRefreshing(false);

        // Old items are cleared only when the refresh reply arrives, so they stay on screen while
        // it loads.
        if (isRefresh) {
            prizeItems.clear();
        }
        // An empty page leaves the can-load-more flag as it was. The "no prize" dialog appears
        // only when the whole list is empty.
        if (result.itemList != null && result.itemList.size() > 0) {
            prizeItems.addAll(result.itemList);
            prizeAdapter.notifyDataSetChanged();

            recyclerView.setLoadingMore(false);
            // Load-more stays enabled only while the server reports pageNext.
            recyclerView.setCanLoadMore(result.pageNext);
        } else {
            prizeAdapter.notifyDataSetChanged();
            recyclerView.setLoadingMore(false);

            if (prizeItems.size() == 0) {
                showDialogWithText(R.drawable.tips_win_prize, "很遗憾，您还没中奖", false);
            }
        }
    }

    @CallbackMethod(id = "error")
    private void onLoadError(int errorCode, String message) {
        setLoading(false);
        refreshLayout.setRefreshing(false);

        // The load-more indicator is cleared after a one-second delay rather than at once.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setLoadingMore(false);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }, 1000);

        // Undoes the increment made by onLoadMore so a retry asks for the same page. Example: a
        // failed request for page 3 leaves pageIndex at 2, and page 1 is never lowered.
        if (pageIndex > 1) {
            pageIndex--;
        }

        // The error view is used only when nothing is listed; the toast is shown either way.
        if (prizeItems.size() == 0) {
            showProgress(message);
        }

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNavClick() {
        setLoadingState(false);
        setLoading(true);

        loadPrizes(true);
    }

    @Override
    public void stopRefreshing() {
        super.stopRefreshing();

        loadPrizes(true);
    }

    @Override
    public void onLoadMore(CustomRecycler view) {
        pageIndex++;

        loadPrizes(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "我的奖品页面";
    }
}
