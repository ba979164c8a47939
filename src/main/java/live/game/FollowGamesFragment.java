/*
 * Lists the games the user follows, page by page, and lets each row switch its follow state. Page
 * requests go to UserGameService together with isRefresh. The "success" reply's isAll flag decides
 * whether games is cleared first, and every returned game is marked as followed. A row click
 * stores the game in selectedGame and sends a subscription update whose reply, also routed through
 * CallbackDispatcher, sets that game's flag. The fragment registers in onCreateView and
 * unregisters in onDestroyView.
 */
package live.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;

import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.GameListParse;

/**
 * @description 关注游戏列表
 *
 */
public class FollowGamesFragment extends BaseListFragment implements FollowGamesAdapter.OnGameClickListener {
    private boolean isRefresh=true;
    private ArrayList<GameInfo> games;
    private FollowGamesAdapter adapter;

    /**
     * Passed unchanged to loadGamesOfConcern with each page request.
     */
    private static final int REQUEST_FOLLOW=1201;

    public static FollowGamesFragment newInstance(int action, String from) {
        FollowGamesFragment fragment = new FollowGamesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DATA, action);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        CallbackDispatcher.getInstance().register(this);
        View view= inflater.inflate(R.layout.fragment_coupon_list,null);
        setupStatusView(view);
        initViews(savedInstanceState,view);
        initView();

        setContentState(true);
        requestFollowGames();
        return view;
    }

    private void initView() {
        games=new ArrayList<>();
        refreshLayout.setEnabled(true);
        adapter = new FollowGamesAdapter(getActivity(),recycler,games);
        adapter.setListener(this);
        recycler.setAdapter(adapter);
    }

    /**
     * 请求关注列表
     */
    private void requestFollowGames() {
        // isRefresh travels with the request; the reply's isAll argument, not the field, decides
        // clearing in onGamesLoaded.
        UserGameService.getInstance(getActivity()).loadGamesOfConcern(this,pageSize,pageIndex,REQUEST_FOLLOW,isRefresh,"success","error");
    }

    @CallbackMethod(id = "success")
    private void onGamesLoaded(GameListParse model,boolean isAll){
        setContentState(false);
        refreshLayout.setRefreshing(false);
        if (isAll){
            games.clear();
        }
        if (model.itemList!=null&&model.itemList.size()>0){
            // Every game in this list is one the user follows, so the flag is set before the rows
            // are shown.
            for (GameInfo item:model.itemList){
                item.followState=true;
            }
            games.addAll(model.itemList);
            adapter.notifyDataSetChanged();
            recycler.setLoadingMore(false);
            recycler.setCanLoadMore(model.pageNext);
        }else {
            adapter.notifyDataSetChanged();
            recycler.setLoadingMore(false);
            // An empty page does not change the load-more switch; the empty state appears only
            // when no games are listed at all.
            if (games.size()==0){
                //您还没有关注任何游戏哦~
                showEmptyState(R.drawable.img_placeholder_6, "您还没有关注任何游戏哦~", false);
            }
        }
    }

    @CallbackMethod(id = "error")
    private void onRequestError(Object...objs){
        setContentState(false);

        recycler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recycler.setLoadingMore(false);
                recycler.getAdapter().notifyDataSetChanged();
            }
        }, 1000);
        // Page 2 failing sets pageIndex back to 1, so the next load-more asks for page 2 again.
        if (pageIndex>1) pageIndex--;
        // Only a failed first-page request shows the error page, with objs[1] taken as its
        // message.
        if (isRefresh){
            //加载失败
            showRefreshError(objs[1].toString());
        }
    }

    /**
     * Holds the last clicked game; a second click before the reply replaces it, so the reply
     * updates whichever game was clicked last.
     */
    private GameInfo selectedGame;


    @Override
    public void onGameClick(GameInfo game) {
        selectedGame =game;
        // A followed game sends state 1 and an unfollowed one sends 0; both requests use the same
        // callback ids.
        if (game.followState) {
            showLoading("正在取消关注");
            ApiClient.getInstance(getActivity()).updateSubscription(this, 1, game.gameId,"successCancel","errorCancel");
        } else {
            showLoading("正在关注");
            ApiClient.getInstance(getActivity()).updateSubscription(this, 0, game.gameId,"successCancel","errorCancel");
        }
    }

    @CallbackMethod(id = "refreshData")
    private void onRefreshData(){
        reloadFirstPage();
    }

    @CallbackMethod(id = "successCancel")
    private void onFollowSuccess(int state){
        hideLoading();
        // A reply state of 0 marks the game followed and any other value unfollowed; the row stays
        // in the list either way until the next reload.
        selectedGame.followState=state==0;
        adapter.notifyDataSetChanged();
    }

    @CallbackMethod(id = "errorCancel")
    private void onFollowError(int code,String msg){
        hideLoading();
        Toast.makeText(getActivity(),msg,Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onRetry() {
        setPlaceholderState(false);
        setContentState(true);
        requestFollowGames();
    }

    @Override
    protected void reloadFirstPage() {
        // Also reached from the "refreshData" callback; it does not switch the swipe indicator on.
        pageIndex=1;
        isRefresh=true;
        requestFollowGames();
    }

    @Override
    public void onLoadMore(CustomRecycler customRecycler) {
        pageIndex++;
        isRefresh=false;
        requestFollowGames();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the register call in onCreateView.
        CallbackDispatcher.getInstance().unregister(this);
    }


    private static final String ARG_DATA = "data";
    private static final String TAG1 = "FollowGamesFragment";
}
