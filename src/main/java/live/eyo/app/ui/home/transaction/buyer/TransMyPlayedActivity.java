/*
 * Lists the games the user has played. The list comes from one TransactionApi request with no page
 * arguments, and the results arrive at the methods tagged "success" and "error". Initial load,
 * refresh and retry all request the whole list. Each successful response replaces the list,
 * because every request path leaves isRefresh true. The adapter shares the playedList instance, so
 * it shows changes after notifyDataSetChanged.
 */
package live.eyo.app.ui.home.transaction.buyer;

import android.os.Bundle;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;

import java.util.ArrayList;
import java.util.List;

import live.game.CallbackDispatcher;
import live.game.GameListAdapter4;
import live.game.R;
import live.game.TransactionApi;
import live.eyo.app.base.RefreshLimitActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.GameListParse;

/**
 * 我玩过的
 */
@ContentView(R.layout.activity_game_list3)
public class TransMyPlayedActivity extends RefreshLimitActivity {
    private List<GameInfo> playedList = new ArrayList<>();
    private GameListAdapter4 adapter;
    /**
     * Set to true by every request path in this class and never set false here, so a response
     * always replaces the list.
     */
    private boolean isRefresh = true;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallbackDispatcher.getInstance().register(this);
        showMessage("我玩过的", 1);
        initViews(savedInstanceState);
        setupUi();
        initList();
        setLoading(true);
        requestList();
    }

    private void initList() {
        // A fresh list is made before the adapter is built, so the adapter and this activity share
        // one instance.
        playedList = new ArrayList<>();
        refreshLayout.setEnabled(true);
        adapter = new GameListAdapter4(this, recyclerView, playedList);
        recyclerView.setAdapter(adapter);
    }

    private void requestList() {
        // No page index or size is sent, so each call returns the whole played list.
        TransactionApi.getInstance(this).fetchGameList(this, "success", "error");
    }

    @CallbackMethod(id = "success")
    private void onListLoaded(GameListParse response) {
        setLoading(false);
        refreshLayout.setRefreshing(false);
        setLoadingState(false);
        // The adapter is notified right after clearing, so an empty response also clears the rows
        // on screen.
        if (isRefresh) {
            playedList.clear();
            adapter.notifyDataSetChanged();
        }
        // The load-more state is updated only when items arrive; an empty response leaves the
        // recycler's flags as they were.
        if (response.itemList != null && response.itemList.size() > 0) {
            playedList.addAll(response.itemList);
            adapter.notifyDataSetChanged();
            recyclerView.setLoadingMore(false);
            recyclerView.setCanLoadMore(response.pageNext);
        } else if (playedList.size() == 0) {
            showDialogWithText(R.drawable.info_dialog_default, "你还没玩过游戏哦", false);
        }
    }

    @CallbackMethod(id = "error")
    private void onListError(Object... args) {
        setLoading(false);
        refreshLayout.setRefreshing(false);
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setLoadingMore(false);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }, 1000);
        // args[1] is the message text; it replaces the list only when nothing is shown.
        if (playedList.size() == 0) {
            showProgress(args[1].toString());
        }
        Toast.makeText(this, args[1].toString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNavClick() {
        setLoadingState(false);
        setLoading(true);
        isRefresh = true;
        requestList();
    }

    @Override
    public void stopRefreshing() {
        isRefresh = true;
        requestList();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "我玩过的页面";
    }
}
