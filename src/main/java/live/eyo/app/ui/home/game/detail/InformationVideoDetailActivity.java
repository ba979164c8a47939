/*
 * Shows one video news item: the item is taken from a shared cache under "InformationDetail", and
 * its full detail is requested from the game service, with the answer delivered by callback id.
 * The detail is bound into author, text, counters and linked-game views, and the video player is
 * set up with autoplay on Wi-Fi. Like, collect, follow and share actions go through service calls
 * whose success callbacks patch the same cached object and rebind the views. Registration with the
 * callback dispatcher in onCreate, and the cache entry, listener and group removal in onDestroy,
 * bracket the activity's lifetime.
 */
package live.eyo.app.ui.home.game.detail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.xiao.nicevideoplayer.NiceVideoPlayer;

import java.util.HashMap;
import java.util.Map;

import live.eyo.app.R;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.InformationModel;
import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.eyo.app.ui.home.usercenter.personalpage.PersonalPageActivity;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.DensityUtils;
import live.game.NetworkUtils;
import live.game.PlayStartListener;
import live.game.StatsReporter;
import live.game.ImageRequest;
import live.game.GameDownloadManager;
import live.game.VideoPlayerManager;
import live.game.StatusListener;
import live.game.CommentRepository;
import live.game.UserGameService;
import live.game.DialogUtils;
import live.game.VideoController;
import live.game.GameActionHelper;
import live.game.GameListAdapter;
import live.game.MenuDialog;
import live.game.FileUtils;
import live.game.ImageLoader;
import live.game.ShareChannel;
import live.game.ShareHelper;
import live.game.DateUtils;

/**
 * 视频资讯详情页
 */
@ContentView(R.layout.activity_informaion_video)
public class InformationVideoDetailActivity extends BaseActivity implements View.OnClickListener, PlayStartListener, StatusListener {

    /**
     * Key under which this activity listens to the download manager; the listener is added in
     * onDetailSuccess and removed with this same key in onDestroy.
     */
    public static final String TAG = "InformationVideoDetailActivity";
    /**
     * Passed with the detail request and used again in onDestroy to remove that request group from
     * the download manager.
     */
    public static final int REQUEST_ID = 12821;

    @ViewInject(R.id.fragment_information_video_detail_icon)
    private ImageView avatarView;
    @ViewInject(R.id.fragment_information_video_detail_certification)
    private ImageView certificationView;
    @ViewInject(R.id.fragment_information_video_detail_nickname)
    private TextView nicknameView;
    @ViewInject(R.id.fragment_information_video_detail_publish_date)
    private TextView publishDateView;
    @ViewInject(R.id.fragment_information_video_detail_attention_btn)
    private TextView attentionView;
    /**
     * Each dialog is created on first need and then reused on later taps.
     */
    private Dialog unAttentionDialog, collectLoginDialog, attentionLoginDialog,likeLoginDialog;

    @ViewInject(R.id.fragment_information_video_detail_title)
    private TextView titleView;
    @ViewInject(R.id.fragment_information_video_detail_play_count)
    private TextView playCountView;
    @ViewInject(R.id.fragment_information_video_detail_content)
    private TextView contentView;

    @ViewInject(R.id.fragment_information_video_detail_video_player)
    private NiceVideoPlayer videoPlayer;
    @ViewInject(R.id.fragment_information_video_detail_info_layout)
    private RelativeLayout infoLayout;

    @ViewInject(R.id.fragment_information_video_detail_like_btn)
    private ImageView likeIcon;
    @ViewInject(R.id.fragment_information_video_detail_like_count)
    private TextView likeCountView;
    @ViewInject(R.id.fragment_information_video_detail_collect_btn)
    private ImageView collectIcon;
    @ViewInject(R.id.fragment_information_video_detail_collect_count)
    private TextView collectView;

    @ViewInject(R.id.video_detail_games_layout)
    private LinearLayout gamesLayout;

    /**
     * Rounded image request built once in onCreate and handed to the linked-game holder in
     * bindGames.
     */
    private ImageRequest<Drawable> imageLoader;

    /**
     * Same object as the one held in the cache; detail success copies server values into it
     * instead of replacing it, so the cached instance sees every update too.
     */
    private InformationModel info;
    /**
     * Stays null until bindGames runs with a non-null game list, which is why onStatusChanged
     * checks it.
     */
    private GameListAdapter.GameItemHolder gameAdapter;

    //是否已经上报播放
    private boolean statReported = false;
    //播放器是否尚未初始化
    private boolean autoPlayPending = true;

    /**
     * Reloads for the item now in the cache while keeping the image request and UI setup made by
     * the first onCreate; a non-empty video path reconfigures the same player view.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this newest intent.
        setIntent(intent);
        info = (InformationModel) DataCache.getInstance().get("InformationDetail");
        // Without a cached item nothing can be requested, so an error is shown and loading stops
        // here.
        if (info == null) {
            showError("", "参数错误");
            return;
        }

        if (!TextUtils.isEmpty(info.videoPath)) {
            setupVideoPlayer();
        }

        setLoading(true);
        loadDetail();//加载资讯详情
        reportPageView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any request is sent so the callback-id methods below can be reached;
        // onDestroy unregisters it.
        CallbackDispatcher.getInstance().register(this);
        showMessage("", 129);
        // Sharing reads the title, URL and summary of the loaded detail, so the share button stays
        // disabled until onDetailSuccess enables it.
        getUiHelper().rightButton.setEnabled(false);
        info = (InformationModel) DataCache.getInstance().get("InformationDetail");
        if (info == null) {
            showError("", "参数错误");
            return;
        }

        // Created only after the null check, so it exists whenever bindGames uses it.
        imageLoader = ImageLoader.loadRounded(this);

        getUiHelper().setTransparentMode(true);
        setupUi();

        // When the cached item already has a path the player is ready at once; otherwise setup
        // waits for onDetailSuccess through autoPlayPending.
        if (!TextUtils.isEmpty(info.videoPath)) {
            setupVideoPlayer();
        }

        // The loading state set here is cleared in both the success and the error callback.
        setLoading(true);
        loadDetail();//加载资讯详情
        reportPageView();
    }

    @Override
    public String getPageName() {
        return "视频资讯详情";
    }
    /**
     * Sends a page-view event carrying the item id, once per onCreate or onNewIntent.
     */
    private void reportPageView() {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("informId", info.informId);
        StatsReporter.report(this, "260", m);
    }

    private void reportPlayClick() {//点击了播放按钮
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("informId", info.informId);
        StatsReporter.report(this, "270", m);
    }

    /**
     * 播放器的监听回调
     */
    @Override
    public void onPlayStart(int position) {
        // Whichever comes first, autoplay (position -1) or the controller's start listener,
        // reports the play; later starts on this instance report nothing.
        if (!statReported) {//未上报
            reportPlayClick();
            statReported = true;
        }
    }

    @Override
    public void onViewClickListener(View view) {
        super.onViewClickListener(view);
        // The toolbar view with this id is used here as the share entry.
        if (view.getId() == R.id.search_layout) {
            showShareDialog();
        }
    }

    /**
     * The outcome comes back through the "detailSuccess" or "detailError" callback ids, not as a
     * return value.
     */
    private void loadDetail() {
        //资讯详情
        UserGameService.getInstance(this)
                .loadInformationDetail(this, info.informId, REQUEST_ID, "detailSuccess", "detailError");
    }

    private void bindDetail() {
        infoLayout.setVisibility(View.VISIBLE);
        // The query suffix asks the image service for a 160 by 160 version of the avatar.
        ImageLoader.loadGif(this).load(info.user.userIcon + "?imageView2/2/w/160/h/160").into(avatarView);
        certificationView.setVisibility(info.user.certification ? View.VISIBLE : View.GONE);
        nicknameView.setText(info.user.nickname);
        publishDateView.setText(DateUtils.formatRelativeTime(info.publishDate) + "发布");
        // Attention state 0 means not followed; any other value shows the followed text and
        // background.
        attentionView.setText(info.attentionState == 0 ? "关注" : "已关注");
        attentionView.setBackgroundResource(info.attentionState == 0 ? R.drawable.follow_btn_background : R.drawable.followed_btn_background);
        // The follow button is hidden when the item belongs to the current user.
        attentionView.setVisibility(info.isSelf ? View.GONE : View.VISIBLE);

        titleView.setText(info.title);
        playCountView.setText(info.playCount + "次播放");
        // Text is rendered as HTML, but visibility is decided on the raw string, so an empty
        // string hides the view.
        contentView.setText(Html.fromHtml(info.content));
        contentView.setVisibility(TextUtils.isEmpty(info.content) ? View.GONE : View.VISIBLE);

        // A count of 0 shows the word label instead of a number; a count of 5 shows "5".
        likeCountView.setText(info.likeNums == 0 ? "点赞" : info.likeNums + "");
        likeCountView.setTextColor(info.likedState ? getResources().getColor(R.color.red_alpha_ff) : getResources().getColor(R.color.defaultPrimaryText));
        likeIcon.setImageResource(info.likedState ? R.drawable.like_icon_clicked : R.drawable.like_icon_clickable);

        collectView.setText(info.collectState ? "已收藏" : "收藏");
        collectView.setTextColor(info.collectState ? getResources().getColor(R.color.red_alpha_ff) : getResources().getColor(R.color.defaultPrimaryText));
        collectIcon.setImageResource(info.collectState ? R.drawable.collect_icon_clicked : R.drawable.collect_icon_clickable);

        bindGames();
    }

    private void bindGames() {
		// Each call with games builds a new holder over the same layout, then binds download state
		// before the item data.
		if(info.games==null){
			gamesLayout.setVisibility(View.GONE);
		}else{
            gamesLayout.setVisibility(View.VISIBLE);
			gameAdapter = new GameListAdapter.GameItemHolder(findViewById(R.id.video_detail_games_layout));
			gameAdapter.bindState(this, info.games, 68);
			gameAdapter.bind(this, info.games, null, imageLoader, this);
		}
    }

    @CallbackMethod(id = "detailSuccess")
    private void onDetailSuccess(InformationModel info) {
        setLoading(false);
        // Copying into the existing object keeps the cache reference valid; clearing shareDialog
        // makes the next share build a menu from the new values.
        this.info.copyValues(info);
        shareDialog = null;
        getUiHelper().rightButton.setEnabled(true);
        // Download status callbacks only start after a successful load; a repeated success adds a
        // listener again under the same key.
        GameDownloadManager.getInstance(this).addListener(TAG, this);
        bindDetail();
        // For example, a cached item with an empty path skips setup in onCreate, leaving the flag
        // true, so the player is set up here with the loaded path; otherwise the flag is already
        // false and setup is skipped.
        if (autoPlayPending) {
            setupVideoPlayer();
        }

    }

    @CallbackMethod(id = "detailError")
    private void onDetailError(Object... args) {
        setLoading(false);
        infoLayout.setVisibility(View.INVISIBLE);
        // args[0] is a status code and args[1] a message; code 418 shows the deleted-item dialog
        // and records a "refreshData" flag with the dispatcher, while other codes show the message
        // as progress text.
        if ((Integer) args[0] == 418) {
            showDialogWithText(R.drawable.image_failure, "该资讯已被删除", false);
            CallbackDispatcher.getInstance().registerKeyed("refreshData", true);
        }
        else{
            showProgress(args[1].toString());
        }
        // The message is toasted in both branches.
        Toast.makeText(this, args[1].toString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNavClick() {
        // Retry path from the navigation bar: clears the loading-state view, then reloads the
        // detail.
        setLoadingState(false);
        setLoading(true);
        loadDetail();
    }

    @CallbackMethod(id = "updateLoginState")
    private void onLoginStateChanged(Object... args) {
        // A login change reloads the detail so the liked, collected and followed states match the
        // new user.
        loadDetail();
    }

    private void openAuthorPage() {
        // When isLoggedIn() is false, a login prompt is shown instead of the author page.
        if (isLoggedIn()) {
            Intent intent = new Intent(this, PersonalPageActivity.class);
            intent.putExtra("uid", info.user.userId);
            startActivity(intent);
        } else {
            showLoginDialog("需要登录账号后才能查看个人主页哦");
        }
    }

    /*****
     * 游戏状态改变的回调
     */
    @Override
    public void onStatusChanged(String packageName, int state) {
        // Rebuilds the linked-game holder, then refreshes its download state for the current
        // games.
        bindGames();
        if (gameAdapter != null){
            gameAdapter.bindState(this, info.games, 68);
        }
    }

    /*****
     * 关联游戏按钮监听的回调
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_button) {
            // The action button's tag carries the GameInfo it acts on.
            GameActionHelper.handleActionClick(this, (GameInfo) v.getTag(), "视频资讯详情");
        }
    }

    @ViewClick(values = {
            R.id.fragment_information_video_detail_user_layout,
            R.id.fragment_information_video_detail_nickname,
            R.id.like_layout,
            R.id.collect_layout,
            R.id.fragment_information_video_detail_attention_btn
    })
    private void onActionClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_information_video_detail_user_layout://用户主页
            case R.id.fragment_information_video_detail_nickname:
                openAuthorPage();
                break;
            case R.id.like_layout:
                // A like is sent only when not yet liked; tapping an already liked item does
                // nothing.
                if (isLoggedIn()) {
                    if(!info.likedState){
                        showProgressDialog("正在点赞");
                        CommentRepository.getInstance(this).loadUserLike(this, info.informId, 3, "likeSuccess", "error");
                    }

                } else {
                    // For a guest user, the dialog's confirm button opens the login screen and any
                    // other button just closes it.
                    if (likeLoginDialog == null)
                        likeLoginDialog = DialogUtils.createDefaultDialog(this, "需要登录账号才能点赞哦！", true, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogUtils.CONFIRM)
                                    startActivity(new Intent(InformationVideoDetailActivity.this, LoginActivity.class));
                            }
                        });
                    likeLoginDialog.show();
                }
                break;
            case R.id.collect_layout:
                if (isLoggedIn()) {
                    // A collect request is sent only when not yet collected; there is no uncollect
                    // path here.
                    if(!info.collectState){
                        showProgressDialog("正在收藏");
                        UserGameService.getInstance(this).collectInformation(this, info.informId, "collectionSuccess", "error");
                    }
                } else {
                    if (collectLoginDialog == null)
                        collectLoginDialog = DialogUtils.createDefaultDialog(this, "需要登录账号才能收藏哦！", true, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogUtils.CONFIRM)
                                    startActivity(new Intent(InformationVideoDetailActivity.this, LoginActivity.class));
                            }
                        });
                    collectLoginDialog.show();
                }
                break;
            case R.id.fragment_information_video_detail_attention_btn:
                if (isLoggedIn()) {
                    // Following is sent directly with type 0; unfollowing needs confirmation first
                    // and sends type 1.
                    if (info.attentionState == 0) {
                        showProgressDialog("正在关注");
                        UserGameService.getInstance(this).updateAttention(this, 0, info.user.userId, "attentionSuccess", "error");
                    } else {
                        if (unAttentionDialog == null)
                            unAttentionDialog = DialogUtils.createDefaultDialog(this, "确定取消关注吗？", true, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogUtils.CONFIRM) {
                                        showProgressDialog("正在取消关注");
                                        // The user id is read when the dialog is confirmed, so it
                                        // reflects the latest loaded detail.
                                        UserGameService.getInstance(InformationVideoDetailActivity.this).updateAttention(InformationVideoDetailActivity.this, 1, info.user.userId, "unAttentionSuccess", "error");
                                    }
                                }
                            });
                        unAttentionDialog.show();
                    }
                } else {
                    if (attentionLoginDialog == null)
                        attentionLoginDialog = DialogUtils.createDefaultDialog(this, "需要登录账号才能关注哦！", true, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogUtils.CONFIRM)
                                    startActivity(new Intent(InformationVideoDetailActivity.this, LoginActivity.class));
                            }
                        });
                    attentionLoginDialog.show();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Reset to null on each detail success so it is rebuilt with fresh share data.
     */
    private MenuDialog shareDialog;

    private void showShareDialog() {
        final String title = info.title;
        final String shareUrl = info.shareUrl;
        // An empty summary falls back to a fixed promo line; anything longer than 50 chars is cut,
        // so an 80-char summary shares its first 50.
        final String tmp = TextUtils.isEmpty(info.summary) ? "更多精彩内容，请上乐玩APP！" : info.summary;
        final String text = tmp.length() > 50 ? tmp.substring(0, 50) : tmp;
        final String logo = info.videoIcon;
        // The dialog is built once per loaded detail, so its callbacks keep the title, text, URL
        // and logo captured on the first call after that load.
        if (shareDialog == null) {
            // Options 1 to 4 map to the WeChat, WeChat Moments, QQ and QQ Zone channels; other
            // values do nothing.
            shareDialog = new MenuDialog(this, new MenuDialog.MenuCallback() {

                @Override
                public void onOption(MenuDialog dialog, int which) {
                    switch (which) {
                        case 1:
                            ShareHelper.startShare(InformationVideoDetailActivity.this, ShareChannel.WEIXIN, title, text, shareUrl, logo);
                            break;
                        case 2:
                            ShareHelper.startShare(InformationVideoDetailActivity.this, ShareChannel.WEIXIN_FRIENDS, title, text, shareUrl, logo);
                            break;
                        case 3:
                            ShareHelper.startShare(InformationVideoDetailActivity.this, ShareChannel.QQ, title, text, shareUrl, logo);
                            break;
                        case 4:
                            ShareHelper.startShare(InformationVideoDetailActivity.this, ShareChannel.QQ_ZONE, title, text, shareUrl, logo);
                            break;
                    }
                }
            });
        }
        shareDialog.show();
    }

    @CallbackMethod(id = "likeSuccess")
    private void onLikeSuccess(int action) {
        dismissProgressDialog();
        info.likedState = true;
        info.likeNums = info.likeNums + 1;
        bindDetail();
    }

    @CallbackMethod(id = "collectionSuccess")
    private void onCollectSuccess() {
        // Marks the item collected locally and rebinds, so the collect text and icon switch to
        // their collected state.
        dismissProgressDialog();
        info.collectState = true;
        bindDetail();
    }

    @CallbackMethod(id = "unAttentionSuccess")
    private void onUnAttentionSuccess(int requestValue) {
        dismissProgressDialog();
        // Unfollow success sets the not-followed state 0 locally.
        info.attentionState = 0;
        bindDetail();
    }

    @CallbackMethod(id = "attentionSuccess")
    private void onAttentionSuccess(int attentionState) {
        dismissProgressDialog();
        // The argument is the request type, 0 to follow; following makes the state 1.
        info.attentionState = (attentionState + 1) % 2;
        bindDetail();
    }

    @CallbackMethod(id = "error")
    private void onError(Object... args) {
        dismissProgressDialog();
        showToast(args[1].toString());
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    private void setupVideoPlayer() {
        int videoWidth = DensityUtils.getScreenWidth(this);
        // Height is 16:9 of the screen width, truncated; a width of 1080 gives 9720 / 16 = 607.5,
        // so 607.
        int videoHeight = (int) ((videoWidth * 9f) / 16);
        videoPlayer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, videoHeight));
        VideoController videoController = new VideoController(this);
        videoController.setCompleBg(R.drawable.video_close_back_bg);
        // Warns how much mobile data playing will use, from the item's size formatted for display.
        videoController.setVideoSize("播放将消耗" + FileUtils.formatSize(info.videoSize) + "流量");
        // A duration of 0 leaves the controller's length unset.
        if (info.videoDuration != 0)
            videoController.setLength(info.videoDuration);
        videoController.setStartVisible(View.VISIBLE);
        videoController.setOnPlayVideoListener(this);
        videoPlayer.setContainerColor(0xFFFFFFFF);
        videoPlayer.setActivity(this);
        videoPlayer.setController(videoController);
        videoPlayer.setUp(info.videoPath);
        // The cover request asks for an image at the same computed width and height as the player.
        ImageLoader.loadPlain(this).load(info.videoIcon + "?imageView2/2/w/" + videoWidth + "/h/" + videoHeight).into(videoController.getCoverView());
        //WIFI环境自动播放
        if (NetworkUtils.isWifi(this)) {
            videoPlayer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        videoPlayer.start();
                        onPlayStart(-1);
                    }
                }
            }, 800);
        }
        // Cleared whatever the network type, so onDetailSuccess does not set the player up a
        // second time.
        autoPlayPending = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is suspended whenever the activity leaves the foreground.
        VideoPlayerManager.getInstance().suspend();
    }

    @Override
    public void onBackPressed() {
        // When the player manager consumes the back press, the activity stays open.
        if (VideoPlayerManager.getInstance().handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches from download updates and drops this request group so no callbacks reach a
        // destroyed activity.
        GameDownloadManager.getInstance(this).removeListener(TAG);
        GameDownloadManager.getInstance(this).removeGroup(REQUEST_ID);
        CallbackDispatcher.getInstance().unregister(this);
        // The cache entry is removed, so a later open needs the caller to store a fresh item
        // first.
        DataCache.getInstance().remove("InformationDetail");
    }
}
