/*
 * Loads a game's gift packs in one request and shows them in a recycler, or an empty state when
 * there are none. setGameInfo points the game's gifts field at this fragment's own list, so
 * onGiftsLoaded, which refills that list, and the adapter, which gets the game, work on the same
 * data. setGameInfo must run after onCreateView, which creates the list and the recycler.
 * Responses and the receiveGift broadcast arrive through CallbackDispatcher by string id, so the
 * fragment registers in onCreateView and unregisters in onDestroy.
 */
package live.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.recyclerview.ScrollLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.GiftModel;

public class GameGiftFragment extends BaseListFragment {
    private GiftAdapter giftAdapter;
    private List<GiftModel> gifts;
    private GameInfo gameInfo;
    private boolean created;
    private boolean refreshing;
    private boolean initialLoad = true;

    public static GameGiftFragment newInstance(int index, String title) {
        GameGiftFragment fragment = new GameGiftFragment();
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
        gifts = new ArrayList<>();
        // Equal top and bottom padding of 7.5 dp, converted to pixels for the current screen
        // density.
        recycler.setPadding(0, DensityUtils.dp2px(getActivity(), 7.5f), 0, DensityUtils.dp2px(getActivity(), 7.5f));
        recycler.setLayoutManager(new ScrollLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, recycler));
        giftAdapter = new GiftAdapter((BaseActivity) getActivity(), recycler);
        recycler.setAdapter(giftAdapter);
    }

    public void setGameInfo(GameInfo gameInfo) {
        this.gameInfo = gameInfo;
        // Shares the list rather than copying it: later changes to gifts are seen through
        // gameInfo.gifts.
        this.gameInfo.gifts = gifts;
        setContentState(true);
        requestGifts();
    }

    private void requestGifts() {
        // The "success" and "error" ids route the result to onGiftsLoaded and onGiftsError.
        ApiClient.getInstance(getActivity())
                .loadGameGift(this, gameInfo.gameId, "", "success", "error");
        initialLoad = false;
    }

    private void showGifts() {
        // Does nothing until both the game and the recycler exist.
        if (gameInfo == null || recycler == null) return;
        if (gameInfo.gifts != null && gameInfo.gifts.size() > 0) {
            setPlaceholderState(false);
            giftAdapter.setGameInfo(gameInfo);
        } else {
            giftAdapter.setGameInfo(gameInfo);
            showEmptyState(R.mipmap.ic_state_empty, "暂无礼包", false);
        }
    }

    @CallbackMethod(id = "success")
    private void onGiftsLoaded(GameInfo gameInfo) {
        setContentState(false);
        gifts.clear();
        gifts.addAll(gameInfo.gifts);
        int totalCount = gameInfo.gifts.size();

        // Reports the number of gifts for tab index 3 to any tabTotalCount handler.
        CallbackDispatcher.getInstance().invokeCallbacks("tabTotalCount",
                getActivity(),
                true,
                3,
                totalCount);
        showGifts();
    }

    /** A claim from this list changed its gift in place; the rows show it. */
    @CallbackMethod(id = "receiveGift")
    private void onGiftReceived(GiftModel gift) {
        // A claim changes the gift object in place, so only a redraw is needed.
        giftAdapter.notifyDataChanged();
    }

    @CallbackMethod(id = "error")
    private void onGiftsError(int code, String error) {
        setContentState(false);
        showRefreshError(error);
    }

    @Override
    protected void onRetry() {
        setPlaceholderState(false);
        setContentState(true);
        requestGifts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }
}
