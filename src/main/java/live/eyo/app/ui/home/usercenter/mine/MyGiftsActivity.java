/*
 * Lists the user's received gift packs page by page, with pull-to-refresh and load-more inherited
 * from RefreshLimitActivity. loadGifts asks UserGameService for the page at pageIndex and names
 * its result handlers by the ids "successLoad" and "errorLoad", which match the @CallbackMethod
 * methods here. The activity registers with CallbackDispatcher in onCreate and unregisters in
 * onDestroy. resetOnLoad decides whether a successful page replaces the list (first load and
 * refresh) or is appended to it (load more).
 */
package live.eyo.app.ui.home.usercenter.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.R;
import live.eyo.app.base.RefreshLimitActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.usercenter.model.MyGiftModel;
import live.game.CallbackDispatcher;
import live.game.UserGameService;
import live.game.GiftGroupAdapter;

public class MyGiftsActivity extends RefreshLimitActivity {

    /**
     * Passed to every loadGifts request as its millisecond argument.
     */
    public static final int REQUEST_TIMEOUT_MS = 1500;


    private List<GameInfo> gifts = new ArrayList<>();
    private GiftGroupAdapter adapter;
    /**
     * True at start, set again by stopRefreshing and cleared by onLoadMore; onSuccessLoad clears
     * gifts only while it is true.
     */
    private boolean resetOnLoad = true;
    private FrameLayout contentFrame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_gifts);
        CallbackDispatcher.getInstance().register(this);

        showMessageWithTitle("", "", 1);
        setupUi();
        initViews(savedInstanceState);
        initList();
        setLoading(true);
        loadGifts();
    }

    private void initList() {
        // The adapter keeps this same list, and later pages are added to it before setGames is
        // called.
        gifts = new ArrayList<>();
        refreshLayout.setEnabled(true);
        contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        adapter = new GiftGroupAdapter(this, recyclerView, gifts, contentFrame);
        recyclerView.setAdapter(adapter);
    }

    private void loadGifts() {
        // Changing either id string without the matching @CallbackMethod id stops results from
        // reaching this activity.
        UserGameService.getInstance(this).loadMyGifts(this, pageSize, pageIndex, REQUEST_TIMEOUT_MS, "successLoad", "errorLoad");
    }

    @CallbackMethod(id = "successLoad")
    private void onSuccessLoad(Object... args) {
        setLoading(false);
        refreshLayout.setRefreshing(false);
        setLoadingState(false);
        // Cleared before the empty check, so a refresh that returns nothing leaves an empty list
        // and shows the empty state.
        if (resetOnLoad) {
            gifts.clear();
        }

        MyGiftModel model = (MyGiftModel)args[0];
        List<GameInfo> infos = model.getMygifts();
        if (null != infos && infos.size() > 0) {
            contentFrame.setVisibility(View.VISIBLE);
            setLoadingState(false);
            gifts.addAll(infos);
            adapter.setGames(gifts);
            recyclerView.setLoadingMore(false);
            // Further paging stays enabled only while the response reports a next page.
            recyclerView.setCanLoadMore(model.isPageNext());
        } else {
            recyclerView.setLoadingMore(false);
            recyclerView.setCanLoadMore(false);
            // An empty page after earlier items keeps those items visible and only stops
            // load-more.
            if (gifts.size() == 0) {
                contentFrame.setVisibility(View.GONE);
                showDialogWithText(R.mipmap.ic_state_empty, "您还未领取过礼包哦~", false);
            }
        }
    }

    @CallbackMethod(id = "errorLoad")
    private void onErrorLoad(Object... args) {
        setLoading(false);
        refreshLayout.setRefreshing(false);
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setLoadingMore(false);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }, 1000);
        // Undoes the increment from onLoadMore without going below 1; e.g. a failed load of page 3
        // sets pageIndex back to 2, so the next try requests page 3 again.
        if (pageIndex > 1) {
            pageIndex--;
        }

        if (gifts.size() == 0) {
            // args[1] is the error message; with nothing loaded yet it is shown in place of the
            // list, and the toast below shows it in every case.
            showProgress(args[1].toString());
        }
        Toast.makeText(this, args[1].toString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNavClick() {
        setLoadingState(false);
        setLoading(true);
        loadGifts();
    }

    @Override
    public void stopRefreshing() {
        // Pull-to-refresh handler: reloads from page 1 and marks the next success to replace the
        // list.
        pageIndex = 1;
        resetOnLoad = true;
        loadGifts();
    }

    @Override
    public void onLoadMore(CustomRecycler recyclerView) {
        pageIndex++;
        resetOnLoad = false;
        loadGifts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public String getPageName() {
        return "我的礼包页面";
    }
}
