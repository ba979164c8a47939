/*
 * Shows one game's detail screen: a header with cover, optional banner video, ranks, tags and a
 * download action button, above a pager of four fragment pages. The game is first read from
 * DataCache under KEY_GAME_INFO and bound at once, then refetched through ApiClient. Results come
 * back through CallbackDispatcher into the methods whose callback ids match, which rebind the
 * header and pass the new GameInfo to all four fragments. GameDownloadManager calls
 * onStatusChanged to keep the action button in step with download state. onNewIntent reruns the
 * same load steps for a newly cached game in the same instance, and onDestroy unregisters the
 * listeners and drops the cache entry.
 */
package live.eyo.app.ui.home.game.detail;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.DetailScrollView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.DetailTabLayout;
import com.hw.ycshareelement.transition.ShareElementInfo;
import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.xiao.nicevideoplayer.NiceVideoPlayer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.eyo.app.R;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.game.GameRankPagerActivity;
import live.eyo.app.ui.home.game.model.GameCommentModel;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.game.ShareElementHelper;
import live.game.ShareElementCallback;
import live.game.ShareElementInfoProvider;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.DensityUtils;
import live.game.NetworkUtils;
import live.game.VideoPlayerManager;
import live.game.StatsReporter;
import live.game.BaseFragment;
import live.game.ImageRequest;
import live.game.GameDownloadManager;
import live.game.StatusListener;
import live.game.CommentRepository;
import live.game.ApiClient;
import live.game.DialogUtils;
import live.game.VideoController;
import live.game.GameActionHelper;
import live.game.GameListAdapter;
import live.game.GameCommentFragment2;
import live.game.GameHeaderFragment;
import live.game.GameGiftFragment;
import live.game.GameGuideFragment;
import live.game.MenuDialog;
import live.game.ClickThrottle;
import live.game.FileUtils;
import live.game.ImageLoader;
import live.game.NumberFormatter;
import live.game.ShareChannel;
import live.game.ShareHelper;
import live.game.SharedPrefs;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

@ContentView(value = R.layout.activity_game_detail)
public class GameDetailActivity extends BaseActivity implements ShareElementInfoProvider, StatusListener {

    /**
     * Also the key the download listener is registered under in loadGame and onGameInfoLoaded and
     * removed under in onDestroy.
     */
    public static final String TAG = "GameDetailActivity";
    public static final String KEY_GAME_INFO = "DetailGameInfo";
    public static final String KEY_DEFAULT_PAGER = "defaultPager";
    /**
     * Passed to loadGameInfo with each fetch, and used again in onDestroy to remove that group
     * from GameDownloadManager.
     */
    public static final int REQUEST_CODE = 200;
    /**
     * Position i here must match pager page i and tabItems[i], because updateTabCount looks up the
     * title by the same index it gets for the badge.
     */
    private String[] tabTitles = {"详情", "点评", "攻略", "礼包"};

    @ViewInject(R.id.tagContainer)
    public LinearLayout tagContainer;

    private RelativeLayout contentLayout;
    @ViewInject(R.id.coverImage)
    private ImageView coverImage;
    @ViewInject(R.id.nameText)
    private TextView nameText;
    @ViewInject(R.id.sizeText)
    private TextView sizeText;
    @ViewInject(R.id.discountText)
    private TextView discountText;
    @ViewInject(R.id.downloadRankText)
    private TextView downloadRankText;
    @ViewInject(R.id.playRankText)
    private TextView playRankText;
    @ViewInject(R.id.discountRankText)
    private TextView discountRankText;
    private DetailTabLayout tabLayout;
    private ViewPager viewPager;
    @ViewInject(R.id.commentTip)
    private FrameLayout commentTip;
    @ViewInject(R.id.qqIcon)
    private ImageView qqIcon;
    @ViewInject(R.id.followIcon)
    private ImageView followIcon;
    @ViewInject(R.id.tabBarSpacer)
    private View tabBarSpacer;
    @ViewInject(R.id.scrollView)
    private DetailScrollView scrollView;
    @ViewInject(R.id.banner_video)
    private NiceVideoPlayer bannerVideo;

    private GameListAdapter.GameItemHolder actionHolder;
    private GameInfo gameInfo;
    private Dialog followDialog, loginDialog;
    private MenuDialog shareDialog;
    private GameHeaderFragment detailFragment;
    private GameCommentFragment2 commentFragment;
    private GameGuideFragment strategyFragment;
    private GameGiftFragment giftFragment;
    private ImageRequest<Drawable> imageRequest;
    /**
     * Set only when setupBannerVideo finds a new game that has a video, and cleared right after it
     * is passed on, so a later bind of the same game does not set up the player again.
     */
    private boolean bannerChanged;
    /**
     * Page the pager opens on, taken from the KEY_DEFAULT_PAGER extra; 0 (the first page) when the
     * extra is absent.
     */
    private int defaultPager;

    //自定义Tab
    private TabViewHolder[] tabItems;

    class TabViewHolder {
        public TextView titleText, countText;
        public View tabView;

        /**
         * Expects a view inflated from tab_detail, since both child views are looked up by id
         * inside it.
         */
        public TabViewHolder(View tabView, String title, int count) {
            this.titleText = tabView.findViewById(R.id.tabText);
            this.countText = tabView.findViewById(R.id.countText);
            update(title, count);
        }

        public void update(String title, int count) {
            titleText.setText(title);
            countText.setText(NumberFormatter.formatBadgeCount(count));
            // A count of 0 or less hides the badge; a positive count shows the text that
            // NumberFormatter.formatBadgeCount makes from it.
            countText.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // The same activity is reused for another game here, so the game is reread from the cache
        // and the share dialog is dropped, because its callback captured the old game's title and
        // link.
        gameInfo = (GameInfo) DataCache.getInstance().get(KEY_GAME_INFO);
        shareDialog = null;
        defaultPager = getIntent().getIntExtra(KEY_DEFAULT_PAGER, 0);
        // Returns the scroll view to the top so the new game's header is shown, not the old scroll
        // offset.
        scrollView.scrollTo(0, 0);
        // Builds a new adapter, but DetailPagerAdapter reuses the fragment fields, so the same
        // four fragment instances stay in the pager.
        initViews();
        loadGame();
        reportPageView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding and registering come first, because loadGame's request answers through
        // CallbackDispatcher and can only reach this instance once it is registered.
        ShareElementHelper.bind(this, this);
        CallbackDispatcher.getInstance().register(this);
        // The caller must store this before launch. loadGame and reportPageView read
        // gameInfo.gameId with no null check.
        gameInfo = (GameInfo) DataCache.getInstance().get(KEY_GAME_INFO);
        imageRequest = ImageLoader.loadRounded(this);
        defaultPager = getIntent().getIntExtra(KEY_DEFAULT_PAGER, 0);
        // False when nothing is stored, so the tip shows until the user taps it; the click handler
        // stores true under the same key.
        boolean hideTip = (boolean) DataCache.getInstance().getOrDefault("hideCommentTip", false);
        commentTip.setVisibility(hideTip ? View.GONE : View.VISIBLE);
        setupUi();
        initViews();
        loadGame();
        reportPageView();

        // The shared-element transition starts 10 ms after setup, on the main thread, once the
        // header views have been bound above.
        CallbackDispatcher.getInstance().postOnMainDelayed(new Runnable() {
            @Override
            public void run() {
                ShareElementHelper.startTransition(GameDetailActivity.this);
            }
        }, 10);
    }

    private void reportPageView() {
        Map<String, Object> map = new HashMap<>();
        map.put("gameId", gameInfo.gameId);
        StatsReporter.report(this, "200", map);
    }

    /**
     * Called from both onCreate and onNewIntent; each call builds the pager, its tabs and the
     * height listener afresh.
     */
    private void initViews() {
        showMessage("游戏详情", 129);
        // The title bar stays disabled until bindGameInfo has a game to show.
        getUiHelper().titleLayout.setEnabled(false);
        setLoadingVisible(true);

        contentLayout = (RelativeLayout) findViewById(R.id.contentLayout);

        actionHolder = new GameListAdapter.GameItemHolder(contentLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // With a limit of 4 and only four pages, every page stays attached while swiping, so none
        // of the fragments loses its view.
        viewPager.setOffscreenPageLimit(4);
        // Posted because the adapter is only set a few lines below; running later makes sure
        // setCurrentItem finds an adapter with all four pages in it.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(defaultPager, false);
            }
        }, 50);

        tabLayout = (DetailTabLayout) findViewById(R.id.tabLayout);
        viewPager.setAdapter(new DetailPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // Custom views must be in place before initTabs, which reads them through
            // getCustomView.
            tabLayout.getTabAt(i).setCustomView(R.layout.tab_detail);
        }

        // Without a cached game tabItems stays unset, so updateTabCount relies on this branch
        // having run.
        if (null != gameInfo) {
            initTabs();
        }

        adjustPagerHeight();
    }

    public boolean loadGame() {
        // Binds the cached copy first so the header fills in at once, then asks the server for the
        // full record.
        bindGameInfo();

        GameDownloadManager.getInstance(this).addListener(TAG, this);
        // The last two arguments are the callback ids; the answer arrives in onGameInfoLoaded
        // ("success") or onLoadError ("error").
        ApiClient.getInstance(this).loadGameInfo(this, gameInfo.gameId, REQUEST_CODE,
                "success", "error");
        return false;
    }

    /**
     * The pager is given the space left below the header once layout has run. For example, with
     * contentLayout bottom 1920, action bar 144, header background 200, tab bar 120, spacer 16 and
     * 2 dp being 6 px, the height is 1920 - 144 - 200 - 120 - 16 + 6 = 1446 px.
     */
    private void adjustPagerHeight() {
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first call so the height is worked out only once per listener,
                // not on every layout pass.
                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
                params.height = contentLayout.getBottom() -
                        getResources().getDimensionPixelSize(R.dimen.actionbar_size) -
                        getUiHelper().headerBackground.getHeight() -
                        tabLayout.getHeight() - tabBarSpacer.getHeight() + DensityUtils.dpToPx(getApplicationContext(), 2.0F);
            }
        });
    }

    @Override
    public void onViewClickListener(View view) {
        super.onViewClickListener(view);
        switch (view.getId()) {
            // In this screen the search_layout view of the base title bar acts as the share
            // button.
            case R.id.search_layout:
                showShareDialog();
                break;
        }
    }

    private void showShareDialog() {
        // With a discount the title becomes the name followed by the discount in brackets; with an
        // empty discount it is just the name.
        final String title = TextUtils.isEmpty(gameInfo.gameDiscount) ? gameInfo.gameName :
                gameInfo.gameName + "(充值" + gameInfo.gameDiscount + ")";
        final String shareUrl = gameInfo.shareUrl;
        // Descriptions longer than 50 characters are cut to their first 50; for example an
        // 80-character text keeps characters 0 to 49.
        final String desc = gameInfo.gameDesc.length() > 50 ? gameInfo.gameDesc.substring(0, 50) : gameInfo.gameDesc;
        final String icon = gameInfo.gameIcon;

        // The dialog is built once and reused; onNewIntent and onGameInfoLoaded set it to null so
        // the next open captures the current game's values.
        if (null == shareDialog) {
            shareDialog = new MenuDialog(this, new MenuDialog.MenuCallback() {
                @Override
                public void onOption(MenuDialog dialog, int option) {
                    // Options 1 to 4 pick the share channel in this order; any other option does
                    // nothing.
                    switch (option) {
                        case 1:
                            ShareHelper.startShare(GameDetailActivity.this, ShareChannel.WEIXIN,
                                    title, desc, shareUrl, icon);
                            break;
                        case 2:
                            ShareHelper.startShare(GameDetailActivity.this, ShareChannel.WEIXIN_FRIENDS,
                                    title, desc, shareUrl, icon);
                            break;
                        case 3:
                            ShareHelper.startShare(GameDetailActivity.this, ShareChannel.QQ,
                                    title, desc, shareUrl, icon);
                            break;
                        case 4:
                            ShareHelper.startShare(GameDetailActivity.this, ShareChannel.QQ_ZONE,
                                    title, desc, shareUrl, icon);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        shareDialog.show();
    }

    @CallbackMethod(id = "success")
    private void onGameInfoLoaded(GameInfo info) {
        // Replaces the cached copy with the server's record; the header is rebound at once, the
        // fragments after the wait below.
        gameInfo = info;
        shareDialog = null;
        bindGameInfo();

        GameDownloadManager.getInstance(this).addListener(TAG, this);
        // The wait runs off the main thread so polling for the fragment's view does not block the
        // UI, and the fragments are then updated back on the main thread 20 ms later.
        CallbackDispatcher.getInstance().executeInBackground(new Runnable() {
            @Override
            public void run() {
                // Wait until the detail fragment has created its view
                while (!detailFragment.isViewCreated()) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                CallbackDispatcher.getInstance().postOnMainDelayed(new Runnable() {
                    @Override
                    public void run() {
                        detailFragment.setGameInfo(gameInfo);
                        commentFragment.setGameInfo(gameInfo);
                        strategyFragment.setGameInfo(gameInfo);
                        giftFragment.setGameInfo(gameInfo);
                    }
                }, 20);
            }
        });
    }

    @CallbackMethod(id = "error")
    private void onLoadError(Object... result) {
        // Clearing downloadUrl makes onStatusChanged show the action button as disabled for this
        // game. result must hold at least two values, the second being the message shown in the
        // dialog and the toast.
        gameInfo.downloadUrl = "";
        showDialogWithText(R.mipmap.ic_state_empty, result[1].toString(), false);

        showLoadingById(DensityUtils.dpToPx(this, 100.0F));

        Toast.makeText(this, result[1].toString(), Toast.LENGTH_SHORT).show();
    }

    private void bindGameInfo() {
        // Does nothing when there is no game, so the header keeps whatever it showed before.
        if (null != gameInfo) {
            getUiHelper().titleText.setText(TextUtils.isEmpty(gameInfo.gameName) ? "游戏详情" : gameInfo.gameName);
            getUiHelper().titleLayout.setEnabled(true);
            // Installed again on each bind, replacing the previous scroll listener.
            initScrollListener();

            setupBannerVideo();
            imageRequest.load(gameInfo.gameIcon + "?imageView2/2/w/160/h/160").into(coverImage);

            nameText.setText(gameInfo.gameName);
            // A size of 0 leaves out the size part; otherwise the text is the formatted size, then
            // " | ", then gameDescShort.
            sizeText.setText(String.format("%s%s", gameInfo.gameSize == 0 ? "" :
                    FileUtils.formatSize(gameInfo.gameSize) + " | ", gameInfo.gameDescShort));
            discountText.setText(gameInfo.gameDiscount);
            discountText.setVisibility(TextUtils.isEmpty(gameInfo.gameDiscount) ? View.GONE : View.VISIBLE);

            // A rank of 0 shows the placeholder text; any other value shows with a leading "#", so
            // rank 5 becomes "#5". The two lines below follow the same rule.
            downloadRankText.setText(gameInfo.downloadRank == 0 ? "无" : "#" + gameInfo.downloadRank);
            playRankText.setText(gameInfo.playRank == 0 ? "无" : "#" + gameInfo.playRank);
            discountRankText.setText(gameInfo.discountRank == 0 ? "无" : "#" + gameInfo.discountRank);

            // Old tag views are removed before adding, so binding the same game twice does not
            // show its tags twice.
            gameInfo.convertTagList();
            if (null == gameInfo.tagList || gameInfo.tagList.size() == 0) {
                tagContainer.setVisibility(View.GONE);
            } else {
                tagContainer.setVisibility(View.VISIBLE);
                tagContainer.removeAllViews();

                TextView tagView;
                LinearLayout.LayoutParams params;
                for (int i = 0, size = gameInfo.tagList.size(); i < size; i++) {
                    tagView = (TextView) View.inflate(this, R.layout.list_item_tag, null);
                    // Each tag is made 17 dp high with a 6 dp right margin, laid out in a row
                    // inside tagContainer.
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DensityUtils.dpToPx(this, 17.0F));
                    params.rightMargin = DensityUtils.dpToPx(this, 6.0F);
                    tagView.setLayoutParams(params);
                    tagView.setText(gameInfo.tagList.get(i).tagName);
                    tagContainer.addView(tagView);
                }
            }

            followIcon.setImageResource(gameInfo.followState ? R.mipmap.down_head_btn_cz : R.mipmap.down_head_btn);
            // The QQ icon shows only when qqList has at least one entry, which the qqIcon click
            // handler relies on when it reads entry 0.
            qqIcon.setVisibility(null == gameInfo.qqList || gameInfo.qqList.size() <= 0 ? View.GONE : View.VISIBLE);

            setLoadingVisible(true);
            // Sets the action button from the game's stored state right away instead of waiting
            // for the next download event.
            onStatusChanged(gameInfo.gameId, gameInfo.state);

            gameInfo.convertScreenshot();
        }
    }

    private void setupBannerVideo() {
        if (null != bannerVideo) {
            // The view's tag holds the id of the game whose video was last set up on this player.
            String tag = (String) bannerVideo.getTag();
            boolean hasVideo = gameInfo.isVideo && !TextUtils.isEmpty(gameInfo.gameBannerVideo);
            // Only a game id different from the tag, and one that has a video, triggers a new
            // player setup; a rebind of the same game only updates the layout.
            if (!gameInfo.gameId.equals(tag) && hasVideo) {
                bannerVideo.setTag(gameInfo.gameId);
                bannerChanged = true;
            }

            setupVideoBanner(gameInfo, bannerChanged, bannerVideo);
            bannerChanged = false;
        }
    }

    private void setupVideoBanner(GameInfo info, boolean showPlayer, final NiceVideoPlayer player) {
        // The layout rules are applied on every call: with a video the content is placed over the
        // player and the header overlay turns transparent, without one the player is hidden and
        // the content sits below headerView.
        boolean hasVideo = info.isVideo && !TextUtils.isEmpty(info.gameBannerVideo);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        if (null != params) {
            if (hasVideo) {
                player.setVisibility(View.VISIBLE);
                params.removeRule(RelativeLayout.BELOW);
                getUiHelper().setTransparentOverlay(true);
            } else {
                player.setVisibility(View.GONE);
                params.addRule(RelativeLayout.BELOW, R.id.headerView);
                getUiHelper().setTransparentOverlay(false);
            }
        }

        // When the player does not need a new setup, only the layout above changes and the current
        // video is left as it is.
        if (!showPlayer) {
            return;
        }

        int screenWidth = DensityUtils.getScreenWidth(this);
        // The cover uses a 16:9 box across the screen; for a 1080 px wide screen, 1080 * 9 / 16 =
        // 607.5, truncated to 607.
        int height = (int) (screenWidth * 9.0 / 16.0);
        VideoController controller = new VideoController(this);
        ImageLoader.loadPlain(this).load(info.gameCoverImg + "?imageView2/2/w/" + screenWidth + "/h/" + height).into(controller.getCoverView());
        controller.setVideoSize("播放将消耗" + FileUtils.formatSize(info.videoSize) + "流量");
        // A duration of 0 is taken as unknown, so the controller keeps its own length display.
        if (0 != info.videoDuration) {
            controller.setLength(info.videoDuration);
        }
        player.setController(controller);

        player.setActivity(this);
        player.setUp(info.gameBannerVideo);
        // Autoplay happens only on Wi-Fi with the autoplay setting on, 800 ms later, and is
        // skipped if the activity is finishing by then.
        if (NetworkUtils.isWifiConnected(this) && SharedPrefs.getInstance(this).getBoolean("switchPlayVideo", true)) {
            player.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The check also skips start when the user has already started playback during
                    // the delay.
                    if (!isFinishing() && !player.isPlaying()) {
                        player.start();
                    }
                }
            }, 800);
        }
    }

    public void initScrollListener() {
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int l, int t, int oldl, int oldt) {
                // The overlay fades in as the banner scrolls away. For example, t = 300 with a 608
                // px player and a 200 px header background gives 300 / 408 ≈ 0.74; values are
                // clamped to 0..1, so the overlay is fully opaque once the scroll passes 408 px.
                boolean hasVideo = gameInfo.isVideo && !TextUtils.isEmpty(gameInfo.gameBannerVideo);
                if (hasVideo) {
                    float alpha = Math.abs(t / ((float) bannerVideo.getMeasuredHeight() - getUiHelper().headerBackground.getHeight()));
                    if (alpha > 1) {
                        alpha = 1;
                    }
                    if (alpha < 0) {
                        alpha = 0;
                    }
                    getUiHelper().setOverlayAlpha(alpha);
                }
            }
        });
    }

    public void initTabs() {
        // Requires that initViews has already given each of the four tabs its custom view; every
        // badge starts hidden with a count of 0.
        tabItems = new TabViewHolder[]{
                new TabViewHolder(tabLayout.getTabAt(0).getCustomView(), "详情", 0),
                new TabViewHolder(tabLayout.getTabAt(1).getCustomView(), "点评", 0),
                new TabViewHolder(tabLayout.getTabAt(2).getCustomView(), "攻略", 0),
                new TabViewHolder(tabLayout.getTabAt(3).getCustomView(), "礼包", 0),
        };
    }

    @CallbackMethod(id = "tabTotalCount")
    public void updateTabCount(int index, int count) {
        // index must be 0 to 3, matching both tabTitles and the pager positions.
        tabItems[index].update(tabTitles[index], count);
    }

    @Override
    public void onStatusChanged(String gameId, int status) {
        // Download events for other games are ignored; only the game on screen updates the button.
        if (gameId.equals(gameInfo.gameId)) {
            GameActionHelper.updateButtons(this, gameInfo, actionHolder);

            actionHolder.actionButton.setBackgroundResource(android.R.color.transparent);
            actionHolder.actionButton.setTextColor(getResources().getColor(R.color.colorMain));
            // With no download link the progress bar is emptied and the button disabled, whatever
            // the status.
            if (TextUtils.isEmpty(gameInfo.downloadUrl)) {
                actionHolder.progressBar.setMax(0);
                actionHolder.progressBar.setProgress(0);
                actionHolder.actionButton.setEnabled(false);
                actionHolder.actionButton.setText("敬请期待");
            } else {
                actionHolder.actionButton.setEnabled(true);
                // For any status other than these three, the bar is shown as full at 100 of 100.
                if (status != 201 && status != 198 && status != 193) {
                    actionHolder.progressBar.setMax(100);
                    actionHolder.progressBar.setProgress(100);
                    actionHolder.actionButton.setTextColor(getResources().getColor(R.color.colorMain));
                }
            }
        }
    }

    @ViewClick(values = {
            R.id.discussIcon,
            R.id.followButton,
            R.id.actionButton,
            R.id.qqIcon,
            R.id.downloadRankLayout,
            R.id.playRankLayout,
            R.id.discountRankLayout,
            R.id.commentTip
    })
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.followButton:
                toggleFollow();
                break;
            case R.id.actionButton:
                GameActionHelper.handleActionClick(this, gameInfo, getPageName());
                break;
            case R.id.discussIcon:
                // Posting a review needs a login; the check answers in onCommentCheck or
                // onCheckError.
                if (isLoggedIn()) {
                    CommentRepository.getInstance(this).loadPublishCheck(this, gameInfo.gameId, "successCheck", "errorCheck");
                } else {
                    showLoginDialog();
                }
                break;
            case R.id.downloadRankLayout:
                Intent intent = new Intent(this, GameRankPagerActivity.class);
                // Each rank row opens the rank pager on its own page: 0 for this row, 1 and 2 for
                // the two rows below.
                intent.putExtra("curPager", 0);
                startActivity(intent);
                break;
            case R.id.playRankLayout:
                Intent playRankIntent = new Intent(this, GameRankPagerActivity.class);
                playRankIntent.putExtra("curPager", 1);
                startActivity(playRankIntent);
                break;
            case R.id.discountRankLayout:
                Intent discountRankIntent = new Intent(this, GameRankPagerActivity.class);
                discountRankIntent.putExtra("curPager", 2);
                startActivity(discountRankIntent);
                break;
            case R.id.qqIcon:
                // ClickThrottle lets quick repeated taps through only once, so the external app is
                // not launched several times.
                if (ClickThrottle.allowClick()) {
                    // Uses only the first QQ entry; its key is URL-encoded before it is added to
                    // the link.
                    if (!openQqAgent(GameDetailActivity.this, URLEncoder.encode(gameInfo.qqList.get(0).qqKey))) {
                        Toast.makeText(GameDetailActivity.this, "未安装QQ", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.commentTip:
                commentTip.setVisibility(View.GONE);
                // Stored in DataCache, so the tip stays hidden for later openings of this screen
                // while that cache keeps the value.
                DataCache.getInstance().put("hideCommentTip", true);
                break;
        }
    }

    public boolean openQqAgent(Context context, String key) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));

        // startActivity throws when no installed app handles the link, which is reported as false
        // so the caller can show the not-installed toast.
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void toggleFollow() {
        // Following sends type 0 straight away; unfollowing sends type 1 only after the confirm
        // dialog, and onFollowResult uses the same type codes.
        if (!isLoggedIn()) {
            showLoginDialog();
        } else if (!gameInfo.followState) {
            showProgressDialog("正在关注");
            ApiClient.getInstance(this).updateSubscription(this, 0, gameInfo.gameId, "successFollow", "errorFollow");
        } else {
            // The confirm dialog is built once and reused; its callback reads gameInfo when
            // tapped, so it stays correct after a reload.
            if (null == followDialog) {
                followDialog = DialogUtils.createDefaultDialog(this, "确定要取消关注游戏吗？", true,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogUtils.CONFIRM) {
                                    showProgressDialog("正在取消关注");
                                    ApiClient.getInstance(GameDetailActivity.this)
                                            .updateSubscription(GameDetailActivity.this, 1,
                                                    gameInfo.gameId, "successFollow", "errorFollow");
                                }
                            }
                        });
            }
            followDialog.show();
        }
    }

    @CallbackMethod(id = "successFollow")
    private void onFollowResult(int type) {
        dismissProgressDialog();
        // Only types 0 and 1 change followState; any other value leaves it as it was but still
        // refreshes the icon.
        if (type == 0) {
            showToast("关注成功");
            gameInfo.followState = true;
        } else if (type == 1) {
            showToast("取消关注成功");
            gameInfo.followState = false;
        }
        followIcon.setImageResource(gameInfo.followState ? R.mipmap.down_head_btn_cz : R.mipmap.down_head_btn);

        // Tells other registered screens to refresh now that the follow state has changed.
        CallbackDispatcher.getInstance().invokeCallbacks("refreshData", true);
    }

    @CallbackMethod(id = "errorFollow")
    private void onFollowError(int code, String msg) {
        dismissProgressDialog();
        showToast(msg);
    }

    private void showLoginDialog() {
        // Built once and reused; only the confirm button opens LoginActivity.
        if (null == loginDialog) {
            loginDialog = DialogUtils.createDefaultDialog(this, "您还没有登录，是否立即去登录？", true,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogUtils.CONFIRM) {
                                startActivity(new Intent(GameDetailActivity.this, LoginActivity.class));
                            }
                        }
                    });
        }
        loginDialog.show();
    }

    @CallbackMethod(id = "successCheck")
    private void onCommentCheck(GameCommentModel comment) {
        // An existing comment with an id is passed on through DataCache under "info"; either way
        // the publish screen opens.
        if (null != comment && !TextUtils.isEmpty(comment.commentId)) {
            DataCache.getInstance().put("info", comment);
        }
        openPublishComment();
    }

    @CallbackMethod(id = "errorCheck")
    private void onCheckError(int code, String msg) {
        showToast(msg);
    }

    @CallbackMethod(id = "updateLoginState")
    private void onLoginStateUpdated(Object... data) {
        // Refetches the game after a login state change, so the result runs through
        // onGameInfoLoaded and rebinds the screen.
        ApiClient.getInstance(this).loadGameInfo(this, gameInfo.gameId, REQUEST_CODE,
                "success", "error");
    }

    private void openPublishComment() {
        Intent intent = new Intent(this, PublishCommentActivity.class);
        intent.putExtra("gameId", gameInfo.gameId);
        intent.putExtra("gameName", gameInfo.gameName);
        startActivity(intent);
    }

    @Override
    public void finishAfterTransition() {
        // Unbinds the shared-element helper before the exit transition runs, undoing the bind made
        // in onCreate.
        ShareElementHelper.unbind(this, this);
        super.finishAfterTransition();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses any playing video when the screen leaves the foreground.
        VideoPlayerManager.getInstance().pause();
    }

    @Override
    public void onBackPressed() {
        // The video player gets the back press first; the activity only closes when the player did
        // not handle it.
        if (VideoPlayerManager.getInstance().handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from callbacks and downloads so no late result reaches this finished
        // instance, then drops the cached game that the launcher stored.
        CallbackDispatcher.getInstance().unregister(this);
        GameDownloadManager.getInstance(this).removeListener(TAG);
        GameDownloadManager.getInstance(this).removeGroup(REQUEST_CODE);
        DataCache.getInstance().remove(KEY_GAME_INFO);
    }

    @Override
    public ShareElementInfo[] getShareElementInfos() {
        // The cover image is the one shared element in transitions to and from this screen.
        return new ShareElementInfo[]{new ShareElementInfo<>(coverImage)};
    }

    /**
     * Pages are fixed: position 0 to 3 in the order added below, matching tabTitles.
     */
    public class DetailPagerAdapter extends FragmentPagerAdapter {

        public List<BaseFragment> fragments = new ArrayList<>();

        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
            // Existing fragments are reused, so a new adapter from onNewIntent or a restore keeps
            // the same instances that onGameInfoLoaded updates.
            if (null == detailFragment) {
                detailFragment = GameHeaderFragment.newInstance(0, "详情");
            }
            if (null == commentFragment) {
                commentFragment = GameCommentFragment2.newInstance(1, "评测");
            }
            if (null == strategyFragment) {
                strategyFragment = GameGuideFragment.newInstance(2, "攻略");
            }
            if (null == giftFragment) {
                giftFragment = GameGiftFragment.newInstance(3, "礼包");
            }

            fragments.add(detailFragment);
            fragments.add(commentFragment);
            fragments.add(strategyFragment);
            fragments.add(giftFragment);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<viewId>:<itemId>" and, after
        // recreation, takes the fragment the FragmentManager already holds under that tag.
        // Pointing the fields at those fragments makes setGameInfo reach the ones actually shown.
        super.onRestoreInstanceState(savedInstanceState);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(getSwitcherTag(viewPager.getId(), 0));
        if (null != fragment) {
            detailFragment = (GameHeaderFragment) fragment;
        }
        fragment = getSupportFragmentManager().findFragmentByTag(getSwitcherTag(viewPager.getId(), 1));
        if (null != fragment) {
            commentFragment = (GameCommentFragment2) fragment;
        }
        fragment = getSupportFragmentManager().findFragmentByTag(getSwitcherTag(viewPager.getId(), 2));
        if (null != fragment) {
            strategyFragment = (GameGuideFragment) fragment;
        }
        fragment = getSupportFragmentManager().findFragmentByTag(getSwitcherTag(viewPager.getId(), 3));
        if (null != fragment) {
            giftFragment = (GameGiftFragment) fragment;
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // Once the returning shared elements are ready, the first one is forwarded to
        // "onActivityReenter" listeners along with the holder name and true.
        ShareElementHelper.handleReenter(this, resultCode, data, new ShareElementCallback() {
            @Override
            public void onShareElementsReady(List<ShareElementInfo> elements) {
                CallbackDispatcher.getInstance().invokeCallbacks("onActivityReenter", "BaseGameDetailHolder", true, elements.get(0));
            }
        });
    }

    /**
     * Builds the same tag FragmentPagerAdapter gives the page with this item id inside the pager
     * with this view id.
     */
    private String getSwitcherTag(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

    @Override
    public String getPageName() {
        return "游戏详情页面";
    }
}
