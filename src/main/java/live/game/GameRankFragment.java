/*
 * One tab of a ranking list shown in a pager. The index argument picks the ranking, sent as
 * "action", and also makes this tab's request id and download-listener key distinct. The first
 * page is loaded either at once in initView, when this tab is the pager's current page, or later
 * when setUserVisibleHint reports it visible; needsLoad stops a second first load. Results come
 * back through CallbackDispatcher to the methods tagged "success" and "error", which fill the
 * gameList shared with GameListAdapter. onDestroy undoes the registrations made in onCreate and
 * initView.
 */
package live.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.eyo.app.R;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.GameListParse;

public class GameRankFragment extends BaseListFragment{

    private static final String ARG_INDEX = "index";
    private static final String ARG_CUR_PAGER = "curPager";
    private GameListAdapter adapter;
    private List<GameInfo> gameList;
    private int index;
    private int curPager;
    /**
     * created lets setUserVisibleHint ignore calls made before onCreate; needsLoad turns false as
     * soon as any request has been sent.
     */
    private boolean created = false;
    private boolean needsLoad = true;

    public static String FRAGMENT_TAG = "GameRankFragment";
    /**
     * Base id; adding the tab index gives each tab its own request id and download group, e.g. tab
     * 2 uses 9995.
     */
    public static final int RANK_REQUEST_ID = 9993;

    public static GameRankFragment newInstance(int index, String rankName, int curPager){
        GameRankFragment fragment = new GameRankFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, index);
        args.putInt(ARG_CUR_PAGER, curPager);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallbackDispatcher.getInstance().register(this);
        created = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rank_list, null);
        // index and curPager must be read before initView, which uses both.
        index = getArguments().getInt(ARG_INDEX);
        curPager = getArguments().getInt(ARG_CUR_PAGER);
        initView(savedInstanceState, view);
        return view;
    }

    public void initView(Bundle savedInstanceState, View rootView) {
        ViewInjector.inject(this, rootView);
        initViews(savedInstanceState, rootView);
        setupStatusView(rootView);

        gameList = new ArrayList<>();
        adapter = new GameListAdapter(getContext(), recycler, gameList);
        adapter.setShowRank(true);
        // The key is FRAGMENT_TAG plus the index, e.g. "GameRankFragment2", so tabs keep separate
        // listeners; onDestroy removes the same key.
        GameDownloadManager.getInstance(getContext()).addListener(FRAGMENT_TAG + index, adapter);

        refreshLayout.setEnabled(true);
        recycler.setAdapter(adapter);

        // Only the tab matching the pager's current page loads here; the others wait for
        // setUserVisibleHint.
        if(index == curPager){
            setContentState(true);
            loadData(true);
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(!created){
            return;
        }

        // A tab that already loaded in initView has needsLoad false, so becoming visible does not
        // send a second request.
        if(isVisibleToUser && needsLoad){
            setContentState(true);
            loadData(true);
        }
    }

    private void loadData(boolean isRefresh) {
        if(isRefresh){
            recycler.setCanLoadMore(true);
            // A refresh restarts at page 1, re-enables load-more and scrolls back to the top.
            pageIndex = 1;
            recycler.smoothScrollToPosition(0);
        }

        recycler.setLoadingMore(true);

        Map<String, Object> params = new HashMap<>();
        params.put("action", index);
        params.put("pageSize", pageSize);
        params.put("pageNumber", pageIndex);

        ApiClient.getInstance(getActivity()).loadGameList(this, "game3rd", "getRankList", params, RANK_REQUEST_ID + index, isRefresh, "success", "error");
        // Cleared once the request is sent, not when it succeeds, so becoming visible again does
        // not resend a failed first load; onRetry or a refresh does.
        needsLoad = false;
    }

    @CallbackMethod(id = "error")
    private void onError(Object... params) {
        if (getActivity() == null) return;
        // The second callback argument is the message passed to showMoreData.
        super.showMoreData(gameList, params[1].toString());
    }

    @CallbackMethod(id = "success")
    private void onSuccess(GameListParse info, boolean isRefresh) {
        if (getActivity() == null) return;
        if(isRefresh){
            // A refresh replaces the list, while load-more appends to it.
            gameList.clear();
        }

        if(info.itemList != null && info.itemList.size() > 0){
            gameList.addAll(info.itemList);
            adapter.notifyDataSetChanged();
        }

        // showData gets both the accumulated list and this page's items, which may be null or
        // empty.
        super.showData(gameList, info.itemList);
    }

    @Override
    protected void onRetry() {
        setErrorState(false);
        setContentState(true);
        // A retry resends the current pageIndex without resetting it.
        loadData(false);
    }

    @Override
    protected void reloadFirstPage() {
        loadData(true);
    }

    @Override
    public void onLoadMore(CustomRecycler refreshView) {
        // The page number is advanced before the request is built, so loadData sends the next
        // page.
        pageIndex ++;
        loadData(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The group id is the same RANK_REQUEST_ID + index used for this tab's loads.
        GameDownloadManager.getInstance(getContext()).removeGroup(RANK_REQUEST_ID + index);
        GameDownloadManager.getInstance(getContext()).removeListener(FRAGMENT_TAG + index);
        CallbackDispatcher.getInstance().unregister(this);
    }
}
