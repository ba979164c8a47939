/*
 * Loads a game's guide articles page by page into a recycler and reports their total for tab index
 * 2. A refresh resets pageIndex to the value captured at construction and clears the list when the
 * response arrives; load-more raises pageIndex and appends, and a failed load-more lowers it back.
 * The refreshing flag set with each request tells the handlers which of these cases they are in.
 * Results arrive through CallbackDispatcher under the "success" and "error" ids, and setGameInfo
 * must follow onCreateView, which builds the list and the recycler.
 */
package live.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;
import com.drararia.custom_library.view.recyclerview.ScrollLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.InformationListParse;
import live.eyo.app.ui.home.game.model.InformationModel;

public class GameGuideFragment extends BaseListFragment {

    private List<InformationModel> guides;
    private InformationAdapter2 guideAdapter;
    private GameInfo gameInfo;
    private boolean created;
    private boolean refreshing;
    private boolean initialLoad = true;
    /**
     * Captures the base class's starting page number when the fragment is constructed, so a
     * refresh can go back to it after load-more has moved pageIndex on.
     */
    private final int firstPageIndex = pageIndex;

    public static GameGuideFragment newInstance(int index, String title) {
        GameGuideFragment fragment = new GameGuideFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!created) return;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        CallbackDispatcher.getInstance().register(this);
        View view = inflater.inflate(R.layout.fragment_game_gift, null);
        setupStatusView(view);
        initViews(savedInstanceState, view);
        initRecycler(view);
        return view;
    }

    private void initRecycler(View view) {
        guides = new ArrayList<>();
        recycler.setPadding(0, DensityUtils.dp2px(getActivity(), 7.5f), 0, DensityUtils.dp2px(getActivity(), 7.5f));
        recycler.setLayoutManager(new ScrollLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, recycler));
        guideAdapter = new InformationAdapter2(getActivity(), recycler, guides);
        recycler.setAdapter(guideAdapter);
    }

    public void setGameInfo(GameInfo gameInfo) {
        this.gameInfo = gameInfo;
        setContentState(true);
        requestGuides(true);
    }

    private void requestGuides(boolean refresh) {
        // The flag is stored before the request so the response and error handlers know whether
        // this call started over or fetched another page.
        refreshing = refresh;
        if (refresh) pageIndex = firstPageIndex;
        ApiClient.getInstance(getActivity())
                .loadInformation(this, gameInfo.gameId, pageSize, pageIndex, "success", "error");
        initialLoad = false;
    }

    @CallbackMethod(id = "success")
    private void onGuidesLoaded(InformationListParse listParse) {
        setContentState(false);
        // A refresh drops the old rows before the new first page is added; load-more keeps them
        // and appends.
        if (refreshing) {
            guides.clear();
            guideAdapter.notifyDataSetChanged();
        }
        // Reports the total guide count for tab index 2 to any tabTotalCount handler.
        CallbackDispatcher.getInstance().invokeCallbacks("tabTotalCount",
                getActivity(),
                true,
                2,
                listParse.itemTotal);
        if (listParse.itemList != null && listParse.itemList.size() > 0) {
            guides.addAll(listParse.itemList);
            guideAdapter.notifyDataSetChanged();
        }
        showDataOrEmpty(guides, listParse.itemList, "暂无攻略");
    }

    @CallbackMethod(id = "error")
    private void onGuidesError(int code, String error) {
        // A failed load-more undoes the increment from onLoadMore. Example: from page 1, load-more
        // sets 2; if that fails pageIndex returns to 1, and the next load-more asks for page 2
        // again.
        if (!refreshing) --pageIndex;
        setContentState(false);
        showRefreshError(error);
    }

    @Override
    protected void onRetry() {
        setPlaceholderState(false);
        setContentState(true);
        requestGuides(true);
    }

    @Override
    public void onLoadMore(CustomRecycler customRecycler) {
        // Raised before the request; onGuidesError lowers it again if this page fails.
        ++pageIndex;
        requestGuides(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }
}
