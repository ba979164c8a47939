/*
 * Shows the games the user has played so one can be chosen for sale, and reports the choice back
 * through CallbackDispatcher. onCreate registers the activity with the dispatcher and builds the
 * adapter and section decoration over one shared list. It then requests the list, and
 * TransactionApi answers by calling the method whose @CallbackMethod id matches "successList" or
 * "errorList". Pull-to-refresh and load-more set isFirstPage to decide whether the next result
 * replaces or extends the list. Picking a game sends it under "saleSelectedGame", which
 * SaleSmallAccountListActivity.onGameChanged handles, and then closes this screen.
 */
package live.eyo.app.ui.home.transaction.seller;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.base.RefreshLimitActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.transaction.model.GameIndexInfo;
import live.eyo.app.ui.home.transaction.model.GameIndexListParse;
import live.game.CallbackDispatcher;
import live.game.GameIndexAdapter;
import live.game.GameIndexSectionAdapter;
import live.game.GameIndexSorter;
import live.game.TransactionApi;
import live.game.R;

/**
 * 选择要卖出的游戏
 */
@ContentView(R.layout.activity_refresh_list)
public class SaleSelectGameActivity extends RefreshLimitActivity
        implements GameIndexAdapter.GameSelectListener {

    /**
     * The adapter and the section decoration both hold this same list instance, so it is only ever
     * cleared and refilled in place, never reassigned.
     */
    private List<GameIndexInfo>  gameList;
    private GameIndexAdapter     gameAdapter;
    private GameIndexSectionAdapter gameSectionAdapter;
    /**
     * True means the next successful result replaces the list and false means it is appended.
     * stopRefreshing and onLoadMore set it.
     */
    private boolean              isFirstPage = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering lets the dispatcher reach the @CallbackMethod handlers below. onDestroy
        // removes the registration.
        CallbackDispatcher.getInstance().register(this);
        showMessageWithTitle("选择游戏", "", 1);
        initViews(savedInstanceState);
        // initView uses refreshLayout and recyclerView, which this class never assigns itself, so
        // it runs after initViews.
        initView();
        requestGames();
        setLoading(true);
    }

    private void initView() {
        gameList = new ArrayList<>();
        refreshLayout.setEnabled(true);
        gameAdapter = new GameIndexAdapter(this, recyclerView, gameList);
        gameAdapter.setListener(this);
        gameSectionAdapter = new GameIndexSectionAdapter(this,gameList).setSectionType(1);
        recyclerView.addItemDecoration(gameSectionAdapter);
        recyclerView.setAdapter(gameAdapter);
    }

    private void requestGames() {
        // The response does not come back as a return value; it arrives at onGamesLoaded or
        // onGamesError through the callback ids passed here.
        TransactionApi.getInstance(this).fetchPlayGameIndex(this, "successList", "errorList");
    }

    @CallbackMethod(id = "successList")
    private void onGamesLoaded(GameIndexListParse model) {
        setLoading(false);
        refreshLayout.setRefreshing(false);
        recyclerView.setLoadingMore(false);
        // The server's pageNext flag decides whether scrolling to the end can still trigger
        // onLoadMore.
        recyclerView.setCanLoadMore(model.pageNext);
        List<GameIndexInfo> tempList = model.itemList;
        if (isFirstPage) {
            gameList.clear();
        }
        if (tempList != null && tempList.size() > 0) {
            // groupByBaseTag emits sections in the order their tags first appear, so this sort
            // fixes the order of the sections.
            new GameIndexSorter().sort(tempList);

            tempList = groupByBaseTag(tempList);

            gameList.addAll(tempList);
            gameAdapter.notifyDataSetChanged();
            gameSectionAdapter.setData(gameList);
        } else if (gameList.size() == 0) {
            gameAdapter.notifyDataSetChanged();
            gameSectionAdapter.setData(gameList);
            recyclerView.setEnableLoad(false);
            showDialogWithText(R.mipmap.ic_state_empty, "暂无玩过的游戏", false);
        }
    }

    /**
     * For each distinct base tag, in order of first appearance, collects every item with that tag
     * and pads odd-sized groups. For example, tags A, B, A become A, A, B, then a placeholder
     * tagged B. The inner loop scans the whole input once per new tag.
     */
    private List<GameIndexInfo> groupByBaseTag(List<GameIndexInfo> tempList) {
        List<GameIndexInfo> retList = new ArrayList<>();
        StringBuffer tagBuff = new StringBuffer();
        for (GameIndexInfo info : tempList) {
            String base = info.getBaseIndexTag();
            //避免冲重复
            if (tagBuff.toString().contains(base)){
                continue;
            }
            List<GameIndexInfo> sectionGame = new ArrayList<>();
            for (GameIndexInfo sameTagInfo:tempList){
                if(sameTagInfo.getBaseIndexTag().equals(base)){
                    sectionGame.add(sameTagInfo);
                }
            }
            tagBuff.append(base);
            //数量为奇数时补一个同标签的空项
            if (sectionGame.size() % 2 != 0) {
                GameIndexInfo lastChild = sectionGame.get(sectionGame.size() - 1);
                GameIndexInfo placeholder = new GameIndexInfo();
                placeholder.setBaseIndexTag(lastChild.getBaseIndexTag());
                sectionGame.add(placeholder);
            }
            retList.addAll(sectionGame);
        }
        return retList;
    }

    @CallbackMethod(id = "errorList")
    private void onGamesError(Object... args) {
        setLoading(false);
        refreshLayout.setRefreshing(false);
        // The loading-more indicator is reset one second later, and the whole adapter is redrawn.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setLoadingMore(false);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }, 1000);
        // This undoes the increment made in onLoadMore, so a retry asks for the same page, and it
        // never goes below 1.
        if (pageIndex > 1) pageIndex--;
        if (isFirstPage) {
            // Only a failure on the first page also puts the message into the page state through
            // showProgress. Later pages get just the toast.
            showProgress(args[1].toString());
        }
        Toast.makeText(this, args[1].toString(), Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onNavClick() {
        // A retry from the navigation area shows the loading state again and repeats the request.
        setLoading(true);
        requestGames();
    }

    @Override
    public void stopRefreshing() {
        // A refresh restarts from page 1 and marks the next result as a replacement.
        pageIndex = 1;
        isFirstPage = true;
        requestGames();
    }

    @Override
    public void onLoadMore(CustomRecycler customRecycler) {
        // The page number goes up before the request, and isFirstPage is false so the result is
        // appended.
        pageIndex++;
        isFirstPage = false;
        requestGames();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public void onGameSelected(GameInfo info) {
        // The chosen game is passed under "saleSelectedGame" before finish(), so the listening
        // screen can reload for it.
        CallbackDispatcher.getInstance().invokeCallbacksOnThread("saleSelectedGame", true, info);
        finish();
    }

    @Override
    public String getPageName() {
        return "选择游戏页面";
    }
}
