/*
 * Lists all games page by page through a GroupedGameAdapter, which is asked to regroup by date
 * after each page that has items. The first page is requested in onCreateView as soon as the view
 * is built. setUserVisibleHint loads only while needsLoad is still true. Callbacks tagged
 * "success" and "error" arrive through CallbackDispatcher, which is registered in onCreateView.
 * onDestroy unregisters it and also removes the download listener and group.
 */
package live.game;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.eyo.app.R;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.GameListParse;

public class NewGameFragment extends BaseListFragment{

    public static final String ARG_COLUMN_COUNT = "columnCount";
    /**
     * A fixed id shared by every load and by removeGroup in onDestroy.
     */
    private final int NEW_GAME_REQUEST_ID = 31900;
    /**
     * Key under which the adapter is added as a download listener and later removed.
     */
    private final String TAG = "NewGameFragment";
    private GroupedGameAdapter adapter;
    private List<GameInfo> gameList;
    private boolean created;
    private boolean needsLoad = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public static NewGameFragment newInstance(int columnCount, String title) {
        NewGameFragment fragment = new NewGameFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(!created){
            return;
        }

        // Loads on any hint change, visible or not, as long as no request has gone out yet.
        if(needsLoad){
            setContentState(true);
            loadData(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CallbackDispatcher.getInstance().register(this);
        View view = inflater.inflate(R.layout.fragment_new_game, container, false);
        initView(savedInstanceState, view);
        setContentState(true);
        // This first request clears needsLoad, so a later visibility change does not repeat it.
        loadData(true);
        return view;
    }

    public void initView(Bundle savedInstanceState, View rootView) {
        ViewInjector.inject(this, rootView);
        initViews(savedInstanceState, rootView);
        setupStatusView(rootView);
        initAdapter(rootView);
    }

    private void initAdapter(View rootView) {
        gameList = new ArrayList<>();
        refreshLayout.setEnabled(true);
        adapter = new GroupedGameAdapter(getActivity(), recycler, gameList);
        adapter.setReferer("新游");
        recycler.setAdapter(adapter);
        // The list starts hidden while the first page is loading.
        recycler.setVisibility(View.GONE);

        GameDownloadManager.getInstance(getContext()).addListener(TAG, adapter);
    }

    private void loadData(boolean isRefresh) {
        if(isRefresh){
            recycler.setCanLoadMore(true);
            // A refresh restarts at page 1 and re-enables load-more.
            pageIndex = 1;
        }

        recycler.setLoadingMore(true);

        Map<String, Object> params = new HashMap<>();
        params.put("pageSize", pageSize);
        params.put("pageNumber", pageIndex);

        ApiClient.getInstance(getActivity()).loadGameList(this, "game3rd", "getAllGames", params, NEW_GAME_REQUEST_ID, isRefresh, "success", "error");
        // Cleared when the request is sent, whether or not it succeeds.
        needsLoad = false;
    }

    @CallbackMethod(id = "error")
    private void onError(Object... params) {
        if (getActivity() == null) return;
        super.showMoreData(gameList, params[1].toString());
    }

    @CallbackMethod(id = "success")
    private void onSuccess(GameListParse result, boolean isRefresh) {
        if (getActivity() == null) return;
        if(isRefresh){
            gameList.clear();
        }

        if(result.itemList != null && result.itemList.size() > 0){
            gameList.addAll(result.itemList);
            // The adapter is asked to regroup by date after new items are added.
            adapter.regroupByDate();
        }
        super.showData(gameList, result.itemList);
    }

    @Override
    protected void onRetry() {
        setErrorState(false);
        setContentState(true);
        // A retry resends the current pageIndex.
        loadData(false);
    }

    @Override
    protected void reloadFirstPage() {
        loadData(true);
    }

    @Override
    public void onLoadMore(CustomRecycler refreshView) {
        pageIndex ++;
        loadData(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GameDownloadManager.getInstance(getContext()).removeGroup(NEW_GAME_REQUEST_ID);
        GameDownloadManager.getInstance(getContext()).removeListener(TAG);
        CallbackDispatcher.getInstance().unregister(this);
    }
}
