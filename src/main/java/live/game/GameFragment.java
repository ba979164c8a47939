/*
 * Home tab fragment that shows banners, notices, recommended sections and a paged game list
 * through one HomeAdapter. The four lists are created once in initLists, seeded from DataCache,
 * and then only cleared and refilled in place. ApiClient and ConfigService requests name their
 * result handlers by string ids, which CallbackDispatcher routes to the @CallbackMethod methods
 * here; each section handler writes its data back to DataCache for the next start. A refresh
 * resets pageIndex to 1 and reloads every section, while load-more only advances pageIndex, and a
 * page failure rolls it back. A popup from ConfigService leads through login and phone binding to
 * receiving coupons, and onDestroy removes the download-manager registrations and the dispatcher
 * registration.
 */
package live.game;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.eyo.app.ui.home.HomeActivity;
import live.eyo.app.ui.home.game.model.BannerModel;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.GameListParse;
import live.eyo.app.ui.home.game.model.HomeNoticeModel;
import live.eyo.app.ui.home.game.model.HomePopModel;
import live.eyo.app.ui.home.game.model.HomeRecommendModel;
import live.eyo.app.ui.home.search.GameSearchActivity;
import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.eyo.app.ui.home.usercenter.model.CouponParse;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.ui.home.usercenter.personalaccount.BindPhoneActivity;

public class GameFragment extends BaseListFragment implements ImageDialog.ImageCallback {

    /**
     * Argument key written by newInstance and read in onCreateView, where a missing value falls
     * back to tab 0.
     */
    public static final String INDEX_KEY = "index";
    /**
     * The same number is passed to loadRecommendGames and later to removeGroup(11) in onDestroy(), so both
     * must stay in step.
     */
    public static final int PAGE_SIZE_FLAG = 11;
    /**
     * Count passed to loadHomeRecommend; the game list's own page size is the inherited pageSize
     * set in onCreateView.
     */
    public static final int PAGE_SIZE = 10;
    public static final String TAG_NAME = "GameFragment";
    private boolean isInitialized;
    /**
     * Compared with the tab index in the "smoothToStart" payload to decide whether this fragment
     * reacts.
     */
    private int tabIndex;
    /**
     * Paged games: cleared on a refresh result and appended to on a load-more result.
     */
    private List<GameInfo> gameList;
    private HomeAdapter gameAdapter;
    @ViewInject(R.id.btn_pop)
    private ImageView popButton;
    /**
     * Built in onPopLoaded; until then the pop button click does nothing.
     */
    private ImageDialog popupDialog;
    /**
     * Both confirm dialogs are built on first need and reused on later taps.
     */
    private Dialog loginDialog;
    private Dialog bindPhoneDialog;
    private UserInfo userInfo;
    private CouponListDialog couponPopup;
    /**
     * The four lists are assigned only in initLists and handed to HomeAdapter there; the callbacks
     * change their contents but never reassign them.
     */
    public List<BannerModel> banners;
    private List<HomeNoticeModel> notices;
    private List<HomeRecommendModel> recommends;


    public static GameFragment newInstance(int index, String title) {

        // Only the index is stored; the title parameter is not put into the arguments.
        Bundle args = new Bundle();
        args.putInt(INDEX_KEY, index);
        GameFragment fragment = new GameFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isInitialized = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isInitialized is set only once onCreate() has run. Before that, visibility changes are ignored.
        if (!isInitialized) {
            return;
        }

        // Starts notice flipping when the tab becomes visible and stops it when hidden; the
        // isFlipping checks avoid repeated start or stop calls.
        if (isVisibleToUser) {
            if (gameAdapter.noticeFlipper != null && !gameAdapter.noticeFlipper.isFlipping()) {
                gameAdapter.noticeFlipper.startFlipping();
            }

        } else {
            if (gameAdapter.noticeFlipper != null && gameAdapter.noticeFlipper.isFlipping()) {
                gameAdapter.noticeFlipper.stopFlipping();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //设置每页加载数量
        pageSize = 10;

        // Inflated with a null parent, so layout parameters on the layout's root element are not
        // applied.
        View root = inflater.inflate(R.layout.qygame_fragment_game, null);
        // This is paired with unregister in onDestroy(), which stops callbacks after teardown.
        CallbackDispatcher.getInstance().register(this);
        // Fills @ViewInject fields such as popButton, which initLists and loadPopup use, so it
        // must come before them.
        ViewInjector.inject(this, root);

        initViews(savedInstanceState, root);
        setupStatusView(root);
        //需要偏移
        setupHeaderOffset(root, true);

        setupTitleBar(root, "", "搜索游戏", "", 0x30);

        // initLists uses recycler, refreshLayout and popButton, so it comes after view injection
        // and the base setup calls.
        initLists(root);

        getViewHelper().searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), GameSearchActivity.class));
            }
        });

        tabIndex = getArguments().getInt(INDEX_KEY, 0);
        // recommends holds only cached data here. With an empty cache the full loading state is
        // shown; otherwise the cached sections stay visible under the pull-to-refresh spinner.
        if (recommends.size() == 0) {
            setContentState(true);
        } else {
            refreshLayout.setRefreshing(true);
        }

        // The refresh load fires banner, notice, recommend and first-page requests together; their
        // results arrive independently.
        loadGames(true);
        loadPopup();


        return root;
    }

    private void loadPopup() {
        // The pop button stays hidden until the "successPop" result decides whether a popup
        // exists; login and account changes re-run this check.
        popButton.setVisibility(View.GONE);
        ConfigService.getInstance(getActivity()).loadHomePop(this, "successPop", "errorPop");
    }

    private void initLists(View root) {
        banners = new ArrayList<BannerModel>();
        notices = new ArrayList<HomeNoticeModel>();
        recommends = new ArrayList<HomeRecommendModel>();

        gameList = new ArrayList<GameInfo>();

        // Each cache read falls back to a new empty list, so a first start begins with empty
        // sections.
        List<BannerModel> bb = (List<BannerModel>) DataCache.getInstance().get("HomeBanner", new ArrayList<BannerModel>());
        List<HomeNoticeModel> nn = (List<HomeNoticeModel>) DataCache.getInstance().get("HomeNotice", new ArrayList<HomeNoticeModel>());
        List<HomeRecommendModel> rr = (List<HomeRecommendModel>) DataCache.getInstance().get("HomeRecommend", new ArrayList<HomeRecommendModel>());

        banners.addAll(bb);
        notices.addAll(nn);
        recommends.addAll(rr);

        refreshLayout.setEnabled(true);

        gameAdapter = new HomeAdapter(getActivity(), recycler, banners, notices, recommends, gameList);
        // TAG_NAME is the key removed again in onDestroy().
        GameDownloadManager.getInstance(getActivity()).addListener(TAG_NAME, gameAdapter);
        recycler.setAdapter(gameAdapter);

        popButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupDialog != null) {
                    popupDialog.show();
                }
            }
        });
    }


    private void loadGames(boolean isRefresh) {
        if (isRefresh) {
            // Example: after load-more has moved pageIndex to 3, a refresh sets it back to 1 and
            // re-enables load-more before requesting page 1.
            pageIndex = 1;
            recycler.setCanLoadMore(true);
            ApiClient.getInstance(getActivity()).loadBanners(this, "bannerSuccess", "error");
            ApiClient.getInstance(getActivity()).loadNotices(this, "noticeSuccess", "error");
            ApiClient.getInstance(getActivity()).loadHomeRecommend(this, PAGE_SIZE, "recommendSuccess", "error");
        }
        recycler.setLoadingMore(true);
        Map<String, String> params = new HashMap<>();
        params.put("pageNumber", pageIndex + "");
        params.put("pageSize", pageSize + "");

        ApiClient.getInstance(getActivity()).loadRecommendGames(this, pageSize, pageIndex, isRefresh, PAGE_SIZE_FLAG, "success", "gamesError");
    }

    @CallbackMethod(id = "error")
    private void onLoadError(Object... objects) {
        setContentState(false);
        refreshLayout.setRefreshing(false);
    }

    @CallbackMethod(id = "gamesError")
    private void onGamesLoadError(Object... objects) {
        recycler.setLoadingMore(false);
        // Undoes the increment from onLoadMore, so a retry asks for the same page again; it never
        // goes below 1.
        if (pageIndex > 1) {
            pageIndex--;
        }
        onLoadError(objects);
    }

    /**
     * A dialog is built only when status is false. It shows at once if getUserVisibleHint() holds; otherwise only
     * the pop button appears.
     */
    @CallbackMethod(id = "successPop")
    private void onPopLoaded(HomePopModel popModel) {
        if (!popModel.status) {
            popupDialog = new ImageDialog(getActivity(), popModel.url, this);
            if (getUserVisibleHint()) {
                popupDialog.show();
            } else {
                popButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 弹窗领取回调
     */
    @Override
    public void onImageClick() {
        if (!isLoggedIn()) {
            if (loginDialog == null) {
                loginDialog = DialogUtils.createConfirmDialog(getActivity(), "需要登录并绑定手机才能领取新人礼包哦", "取消", "立即登录", true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogUtils.CONFIRM) {
                            startActivity(new Intent(getActivity(), LoginActivity.class));
                        }
                    }
                });
            }
            loginDialog.show();
        } else {
            // Read from DataCache on every tap and assumed present once isLoggedIn() is true.
            userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
            if (TextUtils.isEmpty(userInfo.phone)) {
                if (bindPhoneDialog == null) {
                    bindPhoneDialog = DialogUtils.createConfirmDialog(getActivity(), "需要绑定手机才能领取新人礼包哦", "取消", "立即绑定", true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogUtils.CONFIRM) {
                                Intent intent = new Intent(getActivity(), BindPhoneActivity.class);
                                intent.putExtra("type", 21);
                                startActivity(intent);
                            }
                        }
                    });
                }
                bindPhoneDialog.show();
            } else {
                showLoading("正在领取");
                ConfigService.getInstance(getActivity()).receiveCoupon(this, "receiveSuccess", "receiveError");
            }
        }
    }

    /**
     * 弹窗消失回调
     */
    @Override
    public void onDismissed() {
        // Leaves the pop button visible so the popup can be reopened after being closed.
        popButton.setVisibility(View.VISIBLE);
    }


    @CallbackMethod(id = "receiveSuccess")
    private void onCouponReceived(CouponParse couponParse) {
        hideLoading();
        // The pop button is hidden once coupons are received; the coupon list dialog opens only
        // when the result has items.
        popButton.setVisibility(View.GONE);
        if (couponParse.itemList != null && couponParse.itemList.size() > 0) {
            couponPopup = new CouponListDialog(getActivity(), couponParse.itemList);
            couponPopup.show();
        }
    }

    @CallbackMethod(id = "receiveError")
    private void onCouponError(int i, String msg) {
        hideLoading();
        // Only the server message is shown; the numeric code is ignored.
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @CallbackMethod(id = "bannerSuccess")
    private void onBannersLoaded(List<BannerModel> data) {
        // Cleared first so stale banners disappear even when the new result is empty. The raw
        // result, even null or empty, is cached for the next initLists.
        banners.clear();
        if (data != null && data.size() > 0) {
            banners.addAll(data);
            gameAdapter.rebuildHomeSections();
        } else {
            showEmptyState();
        }

        DataCache.getInstance().put("HomeBanner", data);
    }

    @CallbackMethod(id = "noticeSuccess")
    private void onNoticesLoaded(List<HomeNoticeModel> data) {
        notices.clear();
        if (data != null && data.size() > 0) {
            notices.addAll(data);
            // Notices also set the adapter's need-refresh flag before the sections are rebuilt.
            gameAdapter.setNeedRefresh(true);
            gameAdapter.rebuildHomeSections();
        } else {
            showEmptyState();
        }

        DataCache.getInstance().put("HomeNotice", data);
    }

    @CallbackMethod(id = "recommendSuccess")
    private void onRecommendsLoaded(List<HomeRecommendModel> data) {
        recommends.clear();
        if (data != null && data.size() > 0) {
            recommends.addAll(data);
            gameAdapter.rebuildHomeSections();
        } else {
            showEmptyState();
        }

        DataCache.getInstance().put("HomeRecommend", data);
    }

    @CallbackMethod(id = "success")
    private void onGamesLoaded(GameListParse gameListParse, boolean refresh) {
        setContentState(false);
        refreshLayout.setRefreshing(false);

        if (refresh) {
            gameList.clear();
        }

        if (gameListParse.itemList != null && gameListParse.itemList.size() > 0) {
            gameList.addAll(gameListParse.itemList);
        } else {
            showEmptyState();
        }
        recycler.setLoadingMore(false);
        recycler.setCanLoadMore(gameListParse.pageNext);

        gameAdapter.rebuildHomeSections();
    }


    private void showEmptyState() {
        // The full "暂无数据" placeholder appears only when all four lists are empty; if any section
        // has data, the placeholder is cleared instead.
        if (gameList.size() == 0 && banners.size() == 0 && notices.size() == 0 && recommends.size() == 0) {
            showEmptyState(R.mipmap.ic_state_empty, "暂无数据", false);
        } else {
            setPlaceholderState(false);
        }
    }

    @Override
    protected void reloadFirstPage() {
        loadGames(true);
    }

    @Override
    public void onLoadMore(CustomRecycler recyclerView) {
        // Example: from page 1 this requests page 2; a "gamesError" result moves pageIndex back to
        // 1.
        pageIndex++;
        loadGames(false);

    }

    @Override
    protected void onRetry() {
        // Shows the full loading state before reloading, unlike reloadFirstPage, which leaves the
        // display as it is.
        setContentState(true);
        loadGames(true);
    }

    @CallbackMethod(id = "smoothToStart")
    private void onSmoothToStart(HomeActivity.TabPayload payload) {
        // Only the tab whose index matches reacts. Past the second row it scrolls back to the top;
        // otherwise it starts a refresh.
        if (payload.tabIndex == tabIndex) {

            LinearLayoutManager layoutManager = (LinearLayoutManager) recycler
                    .getLayoutManager();
            // Example: first visible position 5 scrolls back to 0; position 0 or 1 shows the
            // spinner and reloads page 1.
            if (layoutManager.findFirstVisibleItemPosition() > 1) {
                recycler.smoothScrollToPosition(0);
            } else {
                refreshLayout.setRefreshing(true);
                reloadFirstPage();
            }
        }
    }

    @Override
    @CallbackMethod(id = "setDownCount")
    public void setBadgeCount(int count) {
        super.setBadgeCount(count);
    }


    @CallbackMethod(id = "updateLoginState")
    private void onLoginStateChanged(Object... args) {
        loadPopup();
    }

    @CallbackMethod(id = "updateAccountUI")
    private void onAccountChanged() {
        loadPopup();
    }

    @Override
    public void onDestroy() {
        // onDestroy runs before onDetach, so getContext() still returns the attached context for
        // this cleanup.
        super.onDestroy();
        // 完成分组移除
        GameDownloadManager.getInstance(getContext()).removeGroup(10);
        GameDownloadManager.getInstance(getContext()).removeGroup(11);
        GameDownloadManager.getInstance(getContext()).removeListener(TAG_NAME);
        CallbackDispatcher.getInstance().unregister(this);

    }
}
