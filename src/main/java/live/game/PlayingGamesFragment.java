/*
 * Shows a paged list of the games a user has played, with download updates pushed into the adapter
 * through GameDownloadManager. initView reads the "action" and "data" arguments. Action 0 takes
 * the uid from the cached UserInfo and loads at once when data is also 0. Action 1 switches to a
 * non-refreshable nested list and waits for setUserIdAndReload to supply the uid. Requests go
 * through UserGameService with list type 1200 and come back on the "success" or "error" ids;
 * onDestroy unregisters and removes the download listener.
 */
package live.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;
import com.drararia.custom_library.view.recyclerview.ScrollLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.GameListParse;
import live.eyo.app.ui.home.usercenter.model.UserInfo;

public class PlayingGamesFragment extends BaseListFragment {
    private static final String ARG_DATA = "data";
    private static final String ARG_ACTION = "action";
    private static final String ARG_UID = "uid";
    /**
     * List type sent with every request.
     */
    private static final int LIST_TYPE = 1200;
    /**
     * Key the adapter is registered under with GameDownloadManager; onDestroy removes it with the
     * same key.
     */
    private static final String LISTENER_TAG = "PlayingGamesFragment";

    private boolean dataLoaded;
    private ArrayList<GameInfo> gameList;

    private int actionType;
    private int dataType;
    /**
     * Filled from the cache for action 0, or by setUserIdAndReload.
     */
    private String userId;
    private GameListAdapter gameAdapter;

    private boolean isRefresh = true;
    private boolean canReload = true;

    public static PlayingGamesFragment newInstance(int dataType, String userId) {
        return newInstance(dataType, userId, 0);
    }

    /**
     * Stores only the data type and action in the arguments; initView reads them back, so the
     * fragment must be built here for getArguments to be non-null.
     */
    public static PlayingGamesFragment newInstance(int dataType, String userId, int actionType) {
        PlayingGamesFragment fragment = new PlayingGamesFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("data", dataType);
        bundle.putInt("action", actionType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean z) {
        super.setUserVisibleHint(z);
        if (!dataLoaded) {
            return;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        dataLoaded = true;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle saveInstanceState) {
        // Registered before initView can send the first request, so its callbacks are not lost.
        // Unregistered in onDestroy().
        CallbackDispatcher.getInstance().register(this);
        View view = inflater.inflate(R.layout.fragment_list, null);
        setupStatusView(view);
        initViews(saveInstanceState, view);
        initView();
        return view;
    }

    private void initView() {
        gameList = new ArrayList<>();
        refreshLayout.setEnabled(true);
        actionType = getArguments().getInt(ARG_ACTION);
        dataType = getArguments().getInt(ARG_DATA);

        gameAdapter = new GameListAdapter(getActivity(), recycler, gameList, null);
        gameAdapter.setCardWidth(12);

        if (actionType == 0) {
            // For action 0 the cache must hold "UserInfo", or reading uid fails.
            UserInfo userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
            userId = userInfo.uid;
        } else if (actionType == 1) {
            // Action 1 turns off pull-to-refresh and nested scrolling and uses
            // ScrollLinearLayoutManager.
            refreshLayout.setEnabled(false);
            recycler.setLayoutManager(new ScrollLinearLayoutManager(getActivity(), 1, recycler));
            refreshLayout.setNestedScrollingEnabled(false);
        }
        recycler.setAdapter(gameAdapter);
        // Lets the adapter receive download-state updates while the fragment lives.
        GameDownloadManager.getInstance(getActivity()).addListener(LISTENER_TAG, gameAdapter);

        // Only action 0 with data 0 loads on creation; every other combination waits for
        // setUserIdAndReload.
        if (actionType == 0 && dataType == 0) {
            setContentState(true);
            requestGameList(true);
        }
    }

    public void setUserIdAndReload(String uid) {
        userId = uid;
        setContentState(true);
        requestGameList(true);
    }

    private void requestGameList(boolean z) {
        isRefresh = z;
        // Sends the current pageIndex: reloadFirstPage resets it to 1 and onLoadMore increments it
        // before calling.
        UserGameService.getInstance(getActivity()).loadUserGames(this, pageSize, pageIndex, userId, LIST_TYPE, isRefresh, "success", "error");
        canReload = false;
    }

    @CallbackMethod(id = "success")
    private void onGameListSuccess(GameListParse response, boolean isRefresh) {
        setContentState(false);
        refreshLayout.setRefreshing(false);
        CallbackDispatcher.getInstance().invokeCallbacks("tabTotalCount", getActivity(), Boolean.valueOf(true), 0, response.itemTotal);
        // A refresh replaces the list. The empty state appears only when the page brought no items
        // and nothing has accumulated.
        if (isRefresh) {
            gameList.clear();
        }
        List<GameInfo> items = response.itemList;
        if (items != null && items.size() > 0) {
            gameList.addAll(items);
        } else if (gameList.size() == 0) {
            showEmptyState(R.mipmap.ic_state_empty, "还没玩过游戏哦~", false);
        }
        gameAdapter.notifyDataSetChanged();
        recycler.setLoadingMore(false);
        // The server's pageNext flag decides whether load-more stays enabled.
        recycler.setCanLoadMore(response.pageNext);
    }

    @CallbackMethod(id = "error")
    private void onGameListError(Object... params) {
        setContentState(false);
        // The loading-more indicator is cleared after a 1000 ms delay posted on the recycler.
        recycler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recycler.setLoadingMore(false);
                recycler.getAdapter().notifyDataSetChanged();
            }
        }, 1000L);
        // Steps back over the page that onLoadMore advanced, so the next load-more asks for
        // the same page again. It never goes below 1.
        if (pageIndex > 1) {
            pageIndex--;
        }
        // The error screen replaces the list only when nothing has loaded; otherwise the existing
        // items stay.
        if (gameList.size() == 0) {
            showRefreshError(params[1].toString());
        }
    }

    @Override
    protected void onRetry() {
        // Retry hides the placeholder, shows the loading state and requests the first batch again.
        setPlaceholderState(false);
        setContentState(true);
        requestGameList(true);
    }

    @Override
    protected void reloadFirstPage() {
        pageIndex = 1;
        requestGameList(true);
    }

    @Override
    public void onLoadMore(CustomRecycler recycler) {
        pageIndex = pageIndex + 1;
        requestGameList(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
        GameDownloadManager.getInstance(getActivity()).removeListener(LISTENER_TAG);
    }

}
