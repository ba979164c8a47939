/*
 * Runs the main buyer screen: a paged goods list under a header model, with sort and game filters,
 * a pinned top panel and a customer-service shortcut. It registers with CallbackDispatcher under
 * TAG, and every request passes TAG together with handler ids such as "mainSuccess" and
 * "headerSuccess", so responses and broadcasts like "selectedGame" or "updateLoginState" reach the
 * annotated methods here. firstLoad marks a full reload: loadGoods then restarts at page 1,
 * refetches the header when logged in, and the success handler replaces the list instead of
 * appending. A positive header orderDuration starts a BuyRefreshTimer whose end posts
 * reloadRunnable, so a full reload that returns a positive duration again schedules another one.
 */
package live.game;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.List;

import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.transaction.buyer.SelectGameActivity;
import live.eyo.app.ui.home.transaction.buyer.TransDynamicActivity;
import live.eyo.app.ui.home.transaction.model.GoodsInfo;
import live.eyo.app.ui.home.transaction.model.GoodsListParse;
import live.eyo.app.ui.home.transaction.model.TransBuyHeaderModel;
import live.eyo.app.ui.home.usercenter.model.ServiceModel;

public class TransactionBuyFragment extends BaseListFragment implements View.OnClickListener, BuyerHeaderAdapter.HeaderListener, TabDialog.TabCallback {

    public static final String TAG = "TransactionBuyFragment";
    private static final String ARG_DATA = "data";
    private static final int REQUEST_CODE = 0x830;

    private RelativeLayout headerLayout;
    private LinearLayout sortLayout;
    private TextView sortText;
    private ImageView sortArrow;
    private LinearLayout gameFilterLayout;
    private TextView gameText;
    private ImageView gameClearIcon;
    private TextView dynamicText;
    private ImageView serviceIcon;

    private RecyclerView.LayoutManager recyclerLayoutManager;
    private Animation hideAnim;
    private Animation showAnim;

    private TabDialog gamePopup;
    private BuyerHeaderAdapter adapter;
    private List<GoodsInfo> goodsList;
    private TransBuyHeaderModel header;

    private String gameId;
    private int sortType = 0;
    private boolean firstLoad = true;
    private BuyRefreshTimer refreshTimer;
    private ServiceModel serviceModel;
    /**
     * A single final instance, so onDestroy can remove exactly the runnable a finished timer
     * posted; running it forces a full reload through firstLoad.
     */
    private final Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            firstLoad = true;
            loadGoods();
        }
    };

    public static TransactionBuyFragment newInstance(int position, String title) {
        TransactionBuyFragment fragment = new TransactionBuyFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DATA, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                  @Nullable ViewGroup container,
                  @Nullable Bundle savedInstanceState) {
        // Keyed by TAG rather than by this, matching the TAG passed to each TransactionApi call;
        // onDestroy drops the same key.
        CallbackDispatcher.getInstance().registerKeyed(TAG, this);

        View view = inflater.inflate(R.layout.layout_buyer_list, null);
        initViews(savedInstanceState, view);
        setupStatusView(view);

        bindViews(view);

        initAdapter();

        // Unlike the pager lists, this screen loads as soon as its view exists, with firstLoad
        // still true from its initial value.
        setContentState(true);
        loadGoods();

        return view;
    }

    private void bindViews(View view) {
        headerLayout = (RelativeLayout) view.findViewById(R.id.top_layout);
        sortLayout = (LinearLayout) view.findViewById(R.id.sort_layout);
        sortText = (TextView) view.findViewById(R.id.header_sort_text);
        sortArrow = (ImageView) view.findViewById(R.id.header_arrow_icon);
        gameFilterLayout = (LinearLayout) view.findViewById(R.id.game_filter_layout);
        gameText = (TextView) view.findViewById(R.id.game_text_view);
        gameClearIcon = (ImageView) view.findViewById(R.id.game_clear_icon);
        dynamicText = (TextView) view.findViewById(R.id.header_dynamic_text);
        serviceIcon = (ImageView) view.findViewById(R.id.header_service_btn);

        sortLayout.setOnClickListener(this);
        gameFilterLayout.setOnClickListener(this);
        gameClearIcon.setOnClickListener(this);
        dynamicText.setOnClickListener(this);
        headerLayout.setOnClickListener(this);

        serviceIcon.setOnClickListener(this);
    }

    private void initAdapter() {
        goodsList = new ArrayList<>();
        header = new TransBuyHeaderModel();
        this.refreshLayout.setEnabled(true);
        adapter = new BuyerHeaderAdapter(getActivity(), recycler, goodsList, header, 4);
        adapter.setListener(this);
        recycler.setAdapter(adapter);

        // Kept so the scroll listener can look up the view of position 0 and measure how far it
        // has moved.
        recyclerLayoutManager = recycler.getLayoutManager();

        hideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.top_panel_hide);
        showAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.top_panel_show);

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Show the pinned header once the list header has scrolled under it
                int position = layoutManager.findFirstVisibleItemPosition();
                // While position 0 is the first visible item, the top panel shows only once that
                // item has scrolled far enough under it; further down the list the panel always
                // shows.
                if (position == 0) {
                    View firstVisibleView = recyclerLayoutManager.findViewByPosition(position);
                    int firstHeight = firstVisibleView.getMeasuredHeight();
                    int headerHeight = headerLayout.getMeasuredHeight();
                    int top = firstVisibleView.getTop();
                    LogUtils.debug("firstHeight:" + firstHeight + ",top:" + top + ",headerHeight:" + headerHeight);
                    // E.g. panel height 120 and first item height 400 give a threshold of -280:
                    // top -200 passes and hides the panel, top -300 fails and shows it.
                    if (headerHeight - firstHeight <= top) {
                        headerLayout.setVisibility(View.GONE);
                    } else {
                        headerLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    headerLayout.setVisibility(View.VISIBLE);
                }

                // A 5 px dead zone stops tiny scrolls from toggling the icon; dy 6 hides it, dy -6
                // shows it, and the visibility checks keep each animation from replaying.
                if (dy > 5) {
                    if (serviceIcon.getVisibility() == View.VISIBLE) {
                        serviceIcon.setVisibility(View.GONE);
                        serviceIcon.startAnimation(hideAnim);
                    }
                } else if (dy < -5) {
                    if (serviceIcon.getVisibility() == View.GONE) {
                        serviceIcon.setVisibility(View.VISIBLE);
                        serviceIcon.startAnimation(showAnim);
                    }
                }
            }
        });

        // A cached model is used at once; if none is cached, loadServiceInfo is started, and the
        // "service" handler re-reads the cache, while until then the service button only shows a
        // toast.
        serviceModel = (ServiceModel) DataCache.getInstance().get("serviceModel");
        if (serviceModel == null) {
            ConfigService.getInstance(getActivity()).loadServiceInfo();
        }
    }

    @CallbackMethod(id = "service")
    private void onServiceUpdated() {
        serviceModel = (ServiceModel) DataCache.getInstance().get("serviceModel");
    }

    private void loadGoods() {
        // A full reload resets paging and fetches the header, but only for a logged-in user;
        // load-more skips both.
        if (firstLoad) {
            pageIndex = 1;
            recycler.setCanLoadMore(true);
            if (isLoggedIn()) {
                TransactionApi.getInstance(getActivity()).fetchTransBuyHeader(TAG, "headerSuccess", "headerError");
            }
        }
        recycler.setLoadingMore(true);

        // gameId and sortType are sent with every page, so a change of either must go through a
        // full reload to keep pages consistent.
        TransactionApi.getInstance(getActivity()).fetchMainBuyerGoods(TAG, pageIndex, pageSize, gameId, sortType, "mainSuccess", "mainError");
    }

    @CallbackMethod(id = "mainSuccess")
    private void onGoodsLoaded(GoodsListParse model) {
        // The loading state is cleared before the activity check, so a response that comes after
        // detach still ends the spinner state.
        setContentState(false);
        if (getActivity() == null) {
            return;
        }
        // Only a full reload replaces the list; load-more pages are appended.
        if (firstLoad) {
            goodsList.clear();
        }
        refreshLayout.setRefreshing(false);
        recycler.setVisibility(View.VISIBLE);
        if (model.itemList != null && model.itemList.size() > 0) {
            List<GoodsInfo> tDatas = model.itemList;
            goodsList.addAll(tDatas);
            adapter.setEmptyMode(false);
            // pageNext from the response decides whether load-more stays on.
            recycler.setCanLoadMore(model.pageNext);
            adapter.notifyDataSetChanged();
        } else {
            // Empty mode is set only when nothing at all has loaded; an empty later page just
            // turns paging off and keeps the items already shown.
            if (goodsList.size() == 0) {
                adapter.setEmptyMode(true);
            }
            recycler.setCanLoadMore(false);
        }
        recycler.setLoadingMore(false);
    }

    @CallbackMethod(id = "headerSuccess")
    private void onHeaderLoaded(TransBuyHeaderModel model) {
        if (getActivity() == null) {
            return;
        }
        // startCountDown ignores non-positive durations, so only a positive orderDuration
        // schedules the timed reload.
        startCountDown(model.orderDuration);
        adapter.setHeaderModel(model);
    }

    @CallbackMethod(id = "mainError")
    private void onGoodsError(Object... objects) {
        // objects[1] is read as the message, so the error callback must carry at least two values.
        super.showMoreData(goodsList, objects[1].toString());
    }

    @CallbackMethod(id = "headerError")
    private void onHeaderError(Object... objects) {
        // A header failure also ends the loading state and reports through showRefreshError,
        // whatever the goods request did.
        setContentState(false);
        super.showRefreshError(objects[1].toString());
    }

    @CallbackMethod(id = "updateLoginState")
    private void onLoginStateChanged() {
        // A login change reloads fully, which is also when the header fetch can start or stop.
        onPullRefresh();
    }

    @CallbackMethod(id = "selectedGame")
    private void onSelectedGameCallback(GameInfo gameInfo) {
        onGameSelected(gameInfo);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sort_layout:
                // The sort popup is placed from the bottom edge of the top panel.
                onScrollRequested(headerLayout.getBottom());
                break;
            case R.id.game_filter_layout:
                // The chosen game comes back through the "selectedGame" handler, which applies it
                // like any other selection.
                startActivity(new Intent(getActivity(), SelectGameActivity.class));
                break;
            case R.id.game_clear_icon:
                onGameSelected(null);
                break;
            case R.id.header_dynamic_text:
                startActivity(new Intent(getActivity(), TransDynamicActivity.class));
                break;
            case R.id.header_service_btn:
                // serviceModel stays null until the cache holds one, so a fast tap gets a toast
                // instead of the chat dialog.
                if (serviceModel == null) {
                    Toast.makeText(getActivity(), "您操作太快，请稍后再试", Toast.LENGTH_SHORT).show();
                } else {
                    contactService();
                }
                break;
        }
    }

    private void contactService() {
        Dialog dialog = DialogUtils.createDefaultDialog(getActivity(), "确认发起QQ聊天联系客服？", true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the CONFIRM button opens the chat; any other choice does nothing.
                if (which == DialogUtils.CONFIRM) {
                    try {
                        // Any exception from building or starting the view intent, such as no app
                        // being able to handle the URI, ends in the toast below.
                        String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + serviceModel.cQQ;//uin是发送过去的qq号码
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "没有安装QQ", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        dialog.show();

    }

    private void updateGameFilter(GameInfo gameInfo) {
        // null clears the filter: the clear icon hides and gameId is reset; otherwise the game's
        // name and id are shown and stored.
        if (gameInfo == null) {
            gameClearIcon.setVisibility(View.GONE);
            gameText.setTextColor(getResources().getColor(R.color.text_sub));
            gameText.setText("全部游戏");
            gameId = "";
        } else {
            gameClearIcon.setVisibility(View.VISIBLE);
            gameText.setTextColor(getResources().getColor(R.color.text_default));
            gameText.setText(gameInfo.gameName);
            gameId = gameInfo.gameId;
        }
        // Either way the list reloads from page 1 with the new gameId.
        resetAndReload();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onScrollRequested(int marginTop) {

        if (gamePopup == null) {
            gamePopup = new TabDialog(getActivity(), this);
        }

        // The float dimension is added and then truncated by the cast, e.g. bottom 200 plus 44.5
        // gives a top margin of 244.
        gamePopup.setTopMargin((int) (marginTop + getResources().getDimension(R.dimen.diaery_tab_height)));

        // The popup opens with the current sortType already selected.
        gamePopup.selectTab(sortType);

        gamePopup.showDialog();

        sortArrow.setImageResource(R.drawable.arrow_up_icon);
    }

    @Override
    public void onGameSelected(GameInfo gameInfo) {
        updateGameFilter(gameInfo);
        adapter.setSelectedGame(gameInfo);
    }

    @Override
    public void onRefresh() {
        sortArrow.setImageResource(R.drawable.arrow_down_icon);
        // Puts the arrow back down and turns grid mode off in the adapter.
        adapter.setGridMode(false);
    }

    @Override
    public void onTabSelected(int type) {
        sortType = type;
        updateSortText();
        adapter.setSortType(type);
        // The new sort type is applied to the text and the adapter before the full reload, so the
        // request sends it.
        resetAndReload();

    }

    private void resetAndReload() {
        // Scroll and the refresh spinner come first, then firstLoad makes loadGoods start at page
        // 1 and replace the list.
        recycler.smoothScrollToPosition(0);
        refreshLayout.setRefreshing(true);
        firstLoad = true;
        loadGoods();
    }

    private void updateSortText() {
        // Only types 0, 1 and 2 have text; any other value leaves the previous label.
        if (sortType == 0) {
            sortText.setText("最新发布");
        } else if (sortType == 1) {
            sortText.setText("价格最低");
        } else if (sortType == 2) {
            sortText.setText("价格最高");
        }
    }

    @CallbackMethod(id = "refreshTransaction")
    private void onRefreshTransaction(Object... args) {
        // Unlike the order list, this handler ignores the arguments and refreshes for every
        // broadcast.
        onPullRefresh();
    }

    @Override
    protected void onPullRefresh() {
        super.onPullRefresh();
        // Marks a full reload, so paging and the header are fetched again and the list is
        // replaced.
        firstLoad = true;
        loadGoods();
        recycler.smoothScrollToPosition(0);
    }

    @Override
    protected void onRetry() {
        setContentState(true);
        firstLoad = true;
        loadGoods();
    }

    @Override
    public void onLoadMore(CustomRecycler recycler) {
        // Clearing firstLoad first keeps the next success from wiping the pages already shown.
        firstLoad = false;
        pageIndex++;
        loadGoods();
    }

    private void startCountDown(long duration) {
        // A non-positive duration starts nothing; a new timer cancels the running one so only one
        // countdown ends in a reload.
        if (duration > 0) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            refreshTimer = new BuyRefreshTimer(duration, 1000);
            refreshTimer.start();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregisterKeyed(TAG);

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        if (headerLayout != null) {
            // The null check covers a destroy without a created view; reloadRunnable is the same
            // final object that onFinish posted, so it is the one removed.
            headerLayout.removeCallbacks(reloadRunnable);
        }
    }


    /**
     * Counts down for the header's orderDuration with 1000 ms ticks that do nothing; on finish it
     * posts reloadRunnable on headerLayout, e.g. a 30000 ms duration ends after 30 s and reloads
     * about 5 s later.
     */
    public class BuyRefreshTimer extends CountDownTimer {

        public BuyRefreshTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            headerLayout.postDelayed(reloadRunnable, 5000);
        }
    }
}
