/*
 * Shows a preview of one game that has not launched yet. The GameInfo handed over through
 * DataCache under DETAIL_GAME_INFO is drawn at once, then replaced by the copy fetched through
 * ApiClient, whose "success" or "error" callback CallbackDispatcher routes back here. bindGameInfo
 * is the one place that pushes GameInfo into the header, banner video, tag row, bottom action bar
 * and a single-row RecyclerView. GameDownloadManager status events come back to onStatusChanged,
 * which redraws only the bottom bar. onNewIntent repeats the same path for a new game in the same
 * instance, and onDestroy drops the registrations and the cache entry.
 */
package live.eyo.app.ui.home.game.detail;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.widget.DetailScrollView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;
import com.drararia.custom_library.view.recyclerview.ScrollLinearLayoutManager;
import com.xiao.nicevideoplayer.NiceVideoPlayer;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import live.eyo.app.R;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.NetworkUtils;
import live.game.DensityUtils;
import live.game.VideoPlayerManager;
import live.game.StatsReporter;
import live.game.ImageRequest;
import live.game.GameDownloadManager;
import live.game.StatusListener;
import live.game.ApiClient;
import live.game.VideoController;
import live.game.GameActionHelper;
import live.game.BaseGameDetailHolder;
import live.game.GameListAdapter;
import live.game.ClickThrottle;
import live.game.FileUtils;
import live.game.ImageLoader;
import live.game.DateUtils;
import live.game.SharedPrefs;

@ContentView(R.layout.activity_game_detail)
public class PreviewGameDetailActivity extends BaseActivity implements StatusListener {

    private static final String TAG = "PreviewGameDetailActivity";
    /**
     * DataCache key under which callers place the GameInfo before starting this screen; it is read
     * in onCreate and onNewIntent and removed in onDestroy.
     */
    public static final String DETAIL_GAME_INFO = "DetailGameInfo";

    private GameInfo gameInfo;
    /**
     * Set by setupVideo only when the game id differs from the one tagged on the player, and
     * cleared right after setupBannerVideo, so the video source is rebuilt once per distinct game.
     */
    private boolean videoReset;
    @ViewInject(R.id.game_detail_video_player)
    private NiceVideoPlayer videoPlayer;

    @ViewInject(R.id.game_detail_game_icon)
    private ImageView iconView;
    @ViewInject(R.id.game_detail_game_name)
    private TextView nameText;
    @ViewInject(R.id.game_detail_game_desc)
    private TextView infoText;
    @ViewInject(R.id.game_detail_discount)
    private TextView discountText;
    @ViewInject(R.id.game_detail_upload_time)
    private TextView uploadTimeText;
    @ViewInject(R.id.game_detail_qq)
    private ImageView qqIcon;
    @ViewInject(R.id.game_detail_scrollview)
    private DetailScrollView scrollView;

    private View bottomBarView;
    private GameListAdapter.GameItemHolder bottomBarHolder;
    @ViewInject(R.id.recycler_view)
    private CustomRecycler recyclerView;
    private static final int REQUEST_CODE = 0x8324;
    private DetailAdapter adapter;
    private ImageRequest<Drawable> imageLoader;
    @ViewInject(R.id.game_detail_tag_container)
    public LinearLayout tagContainer;

    /**
     * Called when a new intent is delivered.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);

        // The new game is read from the same cache key, so the caller must have replaced it before
        // delivering the intent; the scroll reset brings the header back into view for the new
        // game.
        gameInfo = (GameInfo) DataCache.getInstance().get(DETAIL_GAME_INFO);
        scrollView.scrollTo(0, 0);

        initViews();
        loadGame();
        reportExposure();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration comes before the request in loadGame, so the "success" and "error"
        // callbacks find this instance.
        CallbackDispatcher.getInstance().register(this);
        gameInfo = (GameInfo) DataCache.getInstance().get(DETAIL_GAME_INFO);
        imageLoader = ImageLoader.loadRounded(this);
        setupUi();
        initViews();
        loadGame();
        reportExposure();
    }

    private void reportExposure() {
        Map<String, Object> params = new HashMap<>();
        // Precondition: gameInfo is non-null here, since its id is read directly; the event id
        // "200" is passed to StatsReporter as it stands.
        params.put("gameId", gameInfo.gameId);
        StatsReporter.report(this, "200", params);
    }

    /**
     * Shows the title and loading state, then wraps the bottom bar in a GameItemHolder so
     * onStatusChanged can drive its button and progress bar; it runs again on each new intent and
     * creates a fresh holder each time.
     */
    private void initViews() {
        showMessage("游戏详情", 1);
        setLoadingVisible(true);
        bottomBarView = findViewById(R.id.bottom_bar);
        bottomBarHolder = new GameListAdapter.GameItemHolder(bottomBarView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new ScrollLinearLayoutManager(this, LinearLayoutManager.VERTICAL, recyclerView));
    }

    /**
     * Draws whatever cached data is present, starts listening to download status, then requests
     * fresh details grouped under REQUEST_CODE; the answer arrives through the "success" or
     * "error" method below, and the return value is always false.
     */
    public boolean loadGame() {
        bindGameInfo();
        GameDownloadManager.getInstance(this).addListener(TAG, this);
        ApiClient.getInstance(this).loadGameInfo(this, gameInfo.gameId, REQUEST_CODE, "success", "error");
        return false;
    }

    @CallbackMethod(id = "success")
    private void onGameInfoLoaded(GameInfo info) {
        gameInfo = info;
        bindGameInfo();
        GameDownloadManager.getInstance(this).addListener(TAG, this);
    }

    @CallbackMethod(id = "error")
    private void onLoadError(Object... params) {
        gameInfo.downloadUrl = "";
        showDialogWithText(R.string.error, params[1].toString(), false);
        showLoadingById(DensityUtils.dp(this, 100));
        Toast.makeText(this, params[1].toString(), Toast.LENGTH_SHORT).show();
    }

    private void bindGameInfo() {
        // Called once with the cached data and again after the fetch; when the cache held nothing,
        // the first call does nothing and the screen fills only on success.
        if (gameInfo != null) {
            getUiHelper().titleText.setText(TextUtils.isEmpty(gameInfo.gameName) ? "游戏详情" : gameInfo.gameName);
            showToastById(GameDownloadManager.getInstance(this).getDownloadCount());
            initScrollListener();
            setupVideo();
            // The icon is fetched through the rounded loader with a query suffix giving width and
            // height 160, and is set on the ImageView once ready.
            imageLoader.load(gameInfo.gameIcon + "?imageView2/2/w/160/h/160").into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable drawable, Transition<? super Drawable> imageTransition) {
                    iconView.setImageDrawable(drawable);
                }
            });
            nameText.setText(gameInfo.gameName);
            // A zero size drops the size prefix; otherwise the text is the formatted size, a bar,
            // then the short description, e.g. a size formatted as 50MB gives "50MB | " followed
            // by the description.
            infoText.setText((gameInfo.gameSize == 0 ? "" : FileUtils.formatSize(gameInfo.gameSize) + " | ") + gameInfo.gameDescShort);
            discountText.setText(gameInfo.gameDiscount);
            discountText.setVisibility(TextUtils.isEmpty(gameInfo.gameDiscount) ? View.GONE : View.VISIBLE);
            uploadTimeText.setText("预计" + DateUtils.formatDayMonthTime(gameInfo.uploadingTime) + "上线");
            gameInfo.convertTagList();
            // convertTagList fills tagList before it is read; the row is cleared first so a second
            // bind does not duplicate tags, and each tag becomes a TextView 17 dp tall with a 6 dp
            // right margin.
            if (gameInfo.tagList != null && gameInfo.tagList.size() != 0) {
                tagContainer.setVisibility(View.VISIBLE);
                tagContainer.removeAllViews();
                for (int i = 0; i < gameInfo.tagList.size(); i++) {
                    TextView textView = (TextView) View.inflate(this, R.layout.item_tag_game_detail, null);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtils.dp(this, 17.0F));
                    layoutParams.rightMargin = DensityUtils.dp(this, 6.0F);
                    textView.setLayoutParams(layoutParams);
                    textView.setText(gameInfo.tagList.get(i).tagName);
                    tagContainer.addView(textView);
                }
            } else {
                tagContainer.setVisibility(View.GONE);
            }
            // The contact icon is shown only when qqList holds at least one entry, which onClick
            // relies on when it reads the first entry.
            qqIcon.setVisibility(gameInfo.qqList == null || gameInfo.qqList.size() <= 0 ? View.GONE : View.VISIBLE);
            setLoadingVisible(true);
            // Runs the status handler directly with the game's own state, so the bottom bar is
            // right before any download event arrives.
            onStatusChanged(gameInfo.gameId, gameInfo.state);
            gameInfo.convertScreenshot();
            // There is only one row, so the first bind creates the adapter and later binds only
            // refresh row 0; the payload still reaches the two-argument onBindViewHolder, which
            // rebinds the whole holder.
            if (adapter == null) {
                adapter = new DetailAdapter();
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyItemChanged(0, "1");
            }
        }
    }

    /**
     * make the view of the video enable
     */
    private void setupVideo() {

        if (videoPlayer != null) {
            // The player's tag holds the id of the game whose video was last set up. Example: the
            // cached bind for a game with a banner video tags its id and reloads; the success bind
            // for the same id finds the tag equal, so setupBannerVideo only adjusts layout.
            String lastid = (String) videoPlayer.getTag();
            boolean noPlay = (gameInfo.isVideo && !TextUtils.isEmpty(gameInfo.gameBannerVideo));
            if (!gameInfo.gameId.equals(lastid) && noPlay) {
                videoPlayer.setTag(gameInfo.gameId);
                videoReset = true;
            }
            setupBannerVideo(gameInfo, videoReset, true, videoPlayer);
            videoReset = false;
        }

    }

    /**
     * Always toggles the player and the bottom bar's layout rule: with a video the bar loses its
     * BELOW rule and the title overlay turns transparent; without one the player is hidden and the
     * bar sits below the banner layout. A new controller, cover image and source are built only
     * when reload is true.
     */
    private void setupBannerVideo(GameInfo gameInfo, boolean reload, boolean autoPlay, final NiceVideoPlayer gameVideo) {
        boolean noPlay = (gameInfo.isVideo && !TextUtils.isEmpty(gameInfo.gameBannerVideo));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBarView.getLayoutParams();
        if (params != null) {
            if (noPlay) {
                gameVideo.setVisibility(View.VISIBLE);
                params.removeRule(RelativeLayout.BELOW);
                getUiHelper().setTransparentOverlay(true);
            } else {
                gameVideo.setVisibility(View.GONE);
                params.addRule(RelativeLayout.BELOW, R.id.game_detail_banner_layout);
                getUiHelper().setTransparentOverlay(false);
            }
        }

        if (!reload) return;

        int width = DensityUtils.getScreenWidth(this);
        // The cover is requested at a 16:9 size derived from the screen width; e.g. width 1080
        // gives height 607.5, written as 607 after the int cast.
        double height = width * 9d / 16d;

        VideoController controller = new VideoController(this);

        ImageLoader.loadPlain(this).load(gameInfo.gameCoverImg + "?imageView2/2/w/" + width + "/h/" + (int) height).into(controller.getCoverTarget());
        controller.setVideoSize("播放将消耗" + FileUtils.formatSize(gameInfo.videoSize) + "流量");
        if (gameInfo.videoDuration != 0) {
            controller.setLength(gameInfo.videoDuration);
        }
        gameVideo.setController(controller);
        gameVideo.setActivity(this);
        gameVideo.setUp(gameInfo.gameBannerVideo);
        // Auto-play happens only on Wi-Fi with the autoplay setting on. The 800 ms delay runs
        // after the activity may have closed, so the runnable checks isFinishing first.
        if (NetworkUtils.isWifiConnected(this) && SharedPrefs.getInstance(this).getBoolean("switchPlayVideo", true) && reload && autoPlay) {
            gameVideo.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (PreviewGameDetailActivity.this != null && !isFinishing() && !gameVideo.isPlaying()) {
                        gameVideo.start();
                    }
                }
            }, 800);
        }
    }

    public void initScrollListener() {
        // Setting the listener replaces any earlier one, so rebinding does not stack listeners.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView detailScrollView, int l, int t, int oldl, int oldt) {
                boolean noPlay = (gameInfo.isVideo && !TextUtils.isEmpty(gameInfo.gameBannerVideo));
                if (noPlay) {
                    // Alpha is the scroll offset divided by the player's height minus the title
                    // bar's height, clamped to 0..1. Example: player 600 px, title 150 px and
                    // offset 225 give 0.5; from offset 450 on it stays at 1.
                    float alphe = Math.abs(t / ((float) videoPlayer.getMeasuredHeight() - getUiHelper().titleLayout.getHeight()));
                    if (alphe > 1) {
                        alphe = 1;
                    }
                    if (alphe < 0) {
                        alphe = 0;
                    }
                    getUiHelper().setOverlayAlpha(alphe);
                }
            }
        });
    }

    @Override
    public void onStatusChanged(String gameId, int status) {
        // Events for other games are ignored. A game with no download URL gets an empty progress
        // bar and a disabled button with placeholder text, whatever the status.
        if (gameId.equals(gameInfo.gameId)) {
            GameActionHelper.updateButtons(this, gameInfo, bottomBarHolder);
            bottomBarHolder.actionButton.setBackgroundResource(android.R.color.transparent);
            bottomBarHolder.actionButton.setTextColor(getResources().getColor(R.color.app_blue_gradient));
            // 显示进度
            if (TextUtils.isEmpty(gameInfo.downloadUrl)) {
                bottomBarHolder.progressBar.setMax(0);
                bottomBarHolder.progressBar.setProgress(0);
                bottomBarHolder.actionButton.setEnabled(false);
                bottomBarHolder.actionButton.setText("敬请期待");
            } else {
                bottomBarHolder.actionButton.setEnabled(true);
                // For any status other than 201, 198 and 193 the progress bar is set full at 100
                // of 100; those three leave the bar as updateButtons left it.
                if (status != 201 && status != 198 && status != 193) {
                    bottomBarHolder.progressBar.setMax(100);
                    bottomBarHolder.progressBar.setProgress(100);
                    bottomBarHolder.actionButton.setTextColor(getResources().getColor(R.color.app_blue_gradient));
                }
            }
        }
    }

    @ViewClick(values = {R.id.game_detail_button, R.id.game_detail_qq})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.game_detail_qq:
                if (ClickThrottle.allowClick()) {
                    // Runs only when ClickThrottle.allowClick agrees; the key of the first contact
                    // entry is URL-encoded before it is appended to the link.
                    boolean succeed = openQq(this, URLEncoder.encode(gameInfo.qqList.get(0).qqKey));
                    if (!succeed) {
                        Toast.makeText(this, "未安装QQ", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.game_detail_button:
                GameActionHelper.handleActionClick(this, gameInfo, getPageName());
                break;
        }
    }

    /**
     * Builds a deep link by appending the key to a fixed prefix and launches it; any exception,
     * such as no app handling the link, makes it return false so the caller can show a toast.
     */
    public boolean openQq(Context context, String key) {
        Intent intent = new Intent();
        final String params = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key;
        intent.setData(Uri.parse(params));
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //不可见的时候暂停视频
        VideoPlayerManager.getInstance().pause();
    }

    @Override
    public void onBackPressed() {
        // When the video manager consumes the back press, the activity stays open.
        if (VideoPlayerManager.getInstance().handleBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
        // Removes the listener under the same TAG key used in loadGame, drops the request group
        // opened with REQUEST_CODE, and clears the cached GameInfo so a later screen does not read
        // it.
        GameDownloadManager.getInstance(this).removeListener(TAG);
        GameDownloadManager.getInstance(this).removeGroup(REQUEST_CODE);
        DataCache.getInstance().remove(DETAIL_GAME_INFO);
    }

    @Override
    public String getPageName() {
        return "预览游戏详情页面";
    }

    /**
     * Holds exactly one row, a BaseGameDetailHolder that draws all the lower sections of the page
     * from the activity's current gameInfo.
     */
    class DetailAdapter extends RecyclerView.Adapter {

        private DetailAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BaseGameDetailHolder(LayoutInflater.from(PreviewGameDetailActivity.this).inflate(R.layout.item_base_game_detail, parent, false),
                    PreviewGameDetailActivity.this);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
            BaseGameDetailHolder holder = (BaseGameDetailHolder) h;
            // Binds the game first, then each section in this order; every rebind, including the
            // payload refresh from bindGameInfo, runs all of them again.
            holder.bind(gameInfo);
            holder.bindServices();
            holder.bindInformation();
            holder.bindVideos();
            holder.bindGoods();
            holder.bindPlayList();
            holder.bindRelated();
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            // Lets the holder drop its own callback registrations when the row is recycled.
            if (holder instanceof BaseGameDetailHolder) {
                ((BaseGameDetailHolder) holder).unregisterCallbacks();
            }
        }

        @Override
        public int getItemCount() {
            return 1;
        }
    }
}
