/*
 * Shows one news item in a CustomWebView that loads a bundled HTML template. The page asks for its
 * data over JsBridge, which reaches requestContent through the "getContent" callback id, and the
 * server reply goes back to the page as JSON through the Response. The item starts as the
 * InformationModel the caller left in DataCache under KEY_INFORMATION_DETAIL. onDetailLoaded
 * copies the fetched values into it and then turns on the like and collect bar, the related game
 * row and the share button. Links the page tries to open are intercepted to follow or unfollow the
 * author, open the screenshot viewer or open the author's page. Like, collect and follow need a
 * login; without one, a dialog built once and reused offers LoginActivity.
 */
package live.eyo.app.ui.home.game.detail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.HashMap;
import java.util.Map;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.customview.CustomWebView;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.InformationModel;
import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.eyo.app.ui.home.usercenter.personalpage.PersonalPageActivity;
import live.eyo.app.webviewroute.Request;
import live.eyo.app.webviewroute.Response;
import live.game.CallbackDispatcher;
import live.game.CommentRepository;
import live.game.DataCache;
import live.game.DialogUtils;
import live.game.GameActionHelper;
import live.game.GameDownloadManager;
import live.game.GameListAdapter;
import live.game.ImageLoader;
import live.game.ImageRequest;
import live.game.JsBridge;
import live.game.MenuDialog;
import live.game.ShareChannel;
import live.game.ShareHelper;
import live.game.StatsReporter;
import live.game.StatusListener;
import live.game.UserGameService;

import org.json.JSONException;
import org.json.JSONObject;
import live.game.R;

@ContentView(R.layout.activity_information_detail)
public class InformationDetailActivity extends BaseActivity implements View.OnClickListener, StatusListener {
    /**
     * Passed with the detail request and removed from GameDownloadManager in onDestroy.
     */
    public static final int DOWNLOAD_GROUP_ID = 12818;
    /**
     * The caller must fill this key. onCreate, onNewIntent and reportVisit dereference the model
     * with no null check.
     */
    public static final String KEY_INFORMATION_DETAIL = "InformationDetail";
    public static final String TAG = "InformationDetailActivity";

    @ViewInject(R.id.webView)
    private CustomWebView webView;
    @ViewInject(R.id.iv_like)
    private ImageView likeIcon;
    @ViewInject(R.id.tv_like)
    private TextView likeText;
    @ViewInject(R.id.iv_collect)
    private ImageView collectIcon;
    @ViewInject(R.id.tv_collect)
    private TextView collectText;
    @ViewInject(R.id.layout_action)
    private LinearLayout actionLayout;
    @ViewInject(R.id.game_layout)
    private LinearLayout gameLayout;
    private InformationModel information;
    /**
     * Each of these dialogs is built on first need and reused for later clicks.
     */
    private Dialog likeLoginDialog;
    private Dialog collectLoginDialog;
    private Dialog followLoginDialog;
    private Dialog unfollowDialog;
    private ImageRequest<Drawable> imageRequest;
    private GameListAdapter.GameItemHolder gameHolder;
    private MenuDialog shareDialog;


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        information = (InformationModel) DataCache.getInstance().get(KEY_INFORMATION_DETAIL);
        shareDialog = null;
        // Reloading the template makes the page ask for the new item's content through getContent
        // again.
        initWebView();
        reportVisit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallbackDispatcher.getInstance().register(this);
        showMessage("", 129);
        // Sharing stays off until onDetailLoaded enables it, because the share text comes from the
        // loaded item.
        getUiHelper().rightButton.setEnabled(false);
        // Routes calls from the page on the default bridge path to this activity's @CallbackMethod
        // handlers; onDestroy removes the handler.
        JsBridge.getInstance().putHandler(JsBridge.DEFAULT_PATH, this);//自定义JS桥梁方法
        setupUi();
        imageRequest = ImageLoader.loadRounded(this);
        information = (InformationModel) DataCache.getInstance().get(KEY_INFORMATION_DETAIL);
        initWebView();
        reportVisit();
    }

    private void reportVisit() {
        // Sends one visit event, code "260", carrying the item's informId.
        Map<String, Object> params = new HashMap<>();
        params.put("informId", information.informId);
        StatsReporter.report(this, "260", params);
    }

    @Override
    public void onViewClickListener(View view) {
        super.onViewClickListener(view);
        switch (view.getId()) {
            // The view with id search_layout opens the share menu.
            case R.id.search_layout:
                showShareDialog();
                break;
        }
    }

    /**
     * 分享给三方
     */
    private void showShareDialog() {

        final String title = information.title;
        final String url = information.shareUrl;
        String Content = "更多精彩内容，请上示例APP！";
        if (!TextUtils.isEmpty(information.summary))
            Content = information.summary;
        // Uses the summary when there is one, otherwise the fixed promotion line, and cuts it to
        // 50 characters: an 80-character summary keeps its first 50.
        final String content = Content.length() > 50 ? Content.substring(0, 50) : Content;
        // The first image becomes the share picture, or an empty string when there are no images.
        final String image = information.imgList.size() > 0 ? information.imgList.get(0) : "";

        // The dialog is built once per item, and its callback keeps the values from that first call.
        // onNewIntent clears it so a new item builds a new dialog.
        if (shareDialog == null) {
            shareDialog = new MenuDialog(this, new MenuDialog.MenuCallback() {
                @Override
                public void onOption(MenuDialog dialog, int pos) {
                    // Menu positions 1 to 4 map to the four share channels; any other position
                    // does nothing.
                    switch (pos) {
                        case 1:
                            ShareHelper.startShare(InformationDetailActivity.this, ShareChannel.WEIXIN, title, content, url, image);
                            break;
                        case 2:
                            ShareHelper.startShare(InformationDetailActivity.this, ShareChannel.WEIXIN_FRIENDS, title, content, url, image);
                            break;
                        case 3:
                            ShareHelper.startShare(InformationDetailActivity.this, ShareChannel.QQ, title, content, url, image);
                            break;
                        case 4:
                            ShareHelper.startShare(InformationDetailActivity.this, ShareChannel.QQ_ZONE, title, content, url, image);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        shareDialog.showMenu();
    }

    private void initWebView() {
        webView.loadUrl("file:///android_asset/newsTpl.html");
        // The template's links are checked here before the web view follows them.
        webView.setDelegate(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The checks run in this order on substrings, so a URL containing "focus" is
                // treated as a follow toggle even if it also matches a later marker.
                if (url.contains("focus")) {
                    toggleFollow();
                    return true;
                }
                if (url.contains("img?position=")) {//图片模式重定向
                    // Reads the number after the first "=" in the URL: "...img?position=3" opens
                    // image 3. Non-digit text after it throws NumberFormatException.
                    int position = Integer.parseInt(url.substring(url.indexOf("=") + 1));
                    openScreenShot(position);
                    return true;
                }
                if (url.contains("personal")) { //  人员模式重定向
                    openPersonalPage();
                    return true;
                }
                // Any other URL falls back to the default handling.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    private void openPersonalPage() {
        if (isLoggedIn()) {
            Intent intent = new Intent(this, PersonalPageActivity.class);
            // The author's id is passed to PersonalPageActivity as the "uid" extra.
            intent.putExtra("uid", information.user.userId);
            startActivity(intent);
        } else
            showLoginDialog("需要登录账号后才能查看个人主页哦");
    }

    private void openScreenShot(int position) {
        // Returns without opening when the image list is missing or empty, or when position is at
        // or past its end.
        if (information.imgList == null || information.imgList.size() == 0 || position >= information.imgList.size())
            return;
        // The screenshot viewer gets the list and the start position through DataCache, not intent
        // extras.
        DataCache.getInstance().put("screenShotData", information.imgList);
        DataCache.getInstance().put("screenShotPosition", position);
        startActivity(new Intent(this, ScreenShotsActivity.class));
    }

    @CallbackMethod(id = "getContent")
    private void requestContent(Request request, Response response) {
        UserGameService.getInstance(this).loadInformationDetailWithResponse(
                this, response, information.informId, DOWNLOAD_GROUP_ID, "detailSuccess", "detailError");
    }


    @CallbackMethod(id = "detailSuccess")
    private void onDetailLoaded(Response response, InformationModel model) {
        try {
            information.copyValues(model);
            updateActionButtons();
            getUiHelper().rightButton.setEnabled(true);

            GameDownloadManager.getInstance(this).addListener(TAG, this);
            JSONObject object = new JSONObject(model.data);
            response.putResult("data", object);
            response.returnResponse();   //响应结果
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新“点赞”和“收藏”按钮状态及游戏列表
     */
    private void updateActionButtons() {
        actionLayout.setVisibility(View.VISIBLE);
        // Shows the count, or the word "点赞" when it is zero: likeNums 5 shows "5".
        likeText.setText(information.likeNums == 0 ? "点赞" : (information.likeNums + ""));
        likeText.setTextColor(information.likedState ? getResources().getColor(R.color.text_highlight) : getResources().getColor(R.color.text_normal));
        likeIcon.setImageResource(information.likedState ? R.mipmap.ic_like_on : R.mipmap.ic_like_off);
        collectText.setText(information.collectState ? "已收藏" : "收藏");
        collectText.setTextColor(information.collectState ? getResources().getColor(R.color.text_highlight) : getResources().getColor(R.color.text_normal));
        collectIcon.setImageResource(information.collectState ? R.mipmap.ic_favor_on : R.mipmap.ic_favor_off);
        updateGameList();
    }

    private void updateGameList() {
        // Hides the game row when the item has no games. Otherwise a new holder is bound over the
        // row on every call.
        if (information.games == null) {
            gameLayout.setVisibility(View.GONE);
        } else {
            gameLayout.setVisibility(View.VISIBLE);
            gameHolder = new GameListAdapter.GameItemHolder(findViewById(R.id.game_layout));
            gameHolder.bind(this, information.games, null, imageRequest, this);
            gameHolder.bindState(this, information.games, 68);
        }
    }

    @CallbackMethod(id = "detailError")
    private void onDetailError(Object... params) {
        // params[0] holds the error code and params[1] the message. Code 418 shows the
        // deleted-item dialog and fires "refreshData" with true to other registered handlers;
        // other codes go through showProgress. The message is also shown as a toast in both cases.
        Integer errCode = (Integer) params[0];
        if (errCode == 418) {
            showDialogWithText(R.mipmap.ic_state_empty, "该资讯已被删除", false);
            CallbackDispatcher.getInstance().invokeCallbacksOnThread("refreshData", true);
        } else {
            showProgress(params[1].toString());
        }
        Toast.makeText(this, params[1].toString(), Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onNavClick() {
        // A retry resets the loading state and reloads the page, which asks for its content again.
        setLoadingState(false);
        setLoading(true);
        webView.reload();
    }

    @CallbackMethod(id = "updateLoginState")
    private void onLoginStateUpdated(Object... params) {
        webView.reload(); //当前登录状态更新了，已加载内容重新加载
    }

    @Override
    public void onStatusChanged(String gameid, int status) {
        updateGameList();
        if (gameHolder != null) {
            gameHolder.bindState(this, information.games, 68);
        }
    }

    /**
     * When attentionState is 0 a follow request (type 0) is sent at once. Otherwise a confirm
     * dialog sends an unfollow request (type 1). Both report to followUserSuccess with the request
     * type.
     */
    private void toggleFollow() {
        if (isLoggedIn()) {
            if (information.attentionState == 0) {
                showProgressDialog("正在关注");
                UserGameService.getInstance(this).updateAttention(this, 0, information.user.userId, "followUserSuccess", "error");
            } else {
                if (unfollowDialog == null) {
                    unfollowDialog = DialogUtils.createDefaultDialog(this, "确定取消关注吗？", true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogUtils.CONFIRM) {
                                showProgressDialog("正在取消关注");
                                UserGameService.getInstance(InformationDetailActivity.this).updateAttention(InformationDetailActivity.this, 1, information.user.userId, "followUserSuccess", "error");
                            }
                        }
                    });
                }
                unfollowDialog.show();
            }
        } else {
            if (followLoginDialog == null) {
                followLoginDialog = DialogUtils.createDefaultDialog(this, "需要登录账号才能关注哦！", true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogUtils.CONFIRM)
                            startActivity(new Intent(InformationDetailActivity.this, LoginActivity.class));
                    }
                });
            }
            followLoginDialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_button:
                // The clicked button's tag is read as the GameInfo it acts on.
                GameInfo info = (GameInfo) view.getTag();
                GameActionHelper.handleActionClick(this, info, "资讯页面");
                break;
            default:
                break;
        }
    }

    /**
     * Like and collect only go one way: a click after liking or collecting sends nothing.
     */
    @ViewClick(values = {R.id.like_layout, R.id.collect_layout})
    private void onActionClick(View v) {
        switch (v.getId()) {
            case R.id.collect_layout:
                if (isLoggedIn()) {
                    if (!information.collectState) {
                        showProgressDialog("正在收藏");
                        UserGameService.getInstance(this).collectInformation(this, information.informId, "collectionSuccess", "error");
                    }
                } else {
                    if (collectLoginDialog == null) {
                        collectLoginDialog = DialogUtils.createDefaultDialog(this, "需要登录账号才能收藏哦！", true, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogUtils.CONFIRM)
                                    startActivity(new Intent(InformationDetailActivity.this, LoginActivity.class));
                            }
                        });
                    }
                    collectLoginDialog.show();
                }
                break;
            case R.id.like_layout:
                if (isLoggedIn()) {
                    if (!information.likedState) {//如果没有点赞过的，才能点
                        showProgressDialog("正在点赞");
                        CommentRepository.getInstance(this).loadUserLike(this, information.informId, 3, "likeSuccess", "error");
                    }
                } else {
                    if (likeLoginDialog == null) {
                        likeLoginDialog = DialogUtils.createDefaultDialog(this, "需要登录账号才能点赞哦！", true, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogUtils.CONFIRM)
                                    startActivity(new Intent(InformationDetailActivity.this, LoginActivity.class));
                            }
                        });
                    }
                    likeLoginDialog.show();
                }
                break;
        }
    }

    @CallbackMethod(id = "likeSuccess")
    private void onLikeSuccess(int response) {
        // The state is updated locally instead of reloading: the item is marked liked and the
        // count goes up by one.
        dismissProgressDialog();
        information.likedState = true;
        information.likeNums++;
        updateActionButtons();
    }

    @CallbackMethod(id = "collectionSuccess")
    private void onCollectSuccess() {
        dismissProgressDialog();
        // Marks the item as collected locally so the bar shows "已收藏" without a reload.
        information.collectState = true;
        updateActionButtons();
    }

    @CallbackMethod(id = "followUserSuccess")
    private void onFollowSuccess(int requestValue) {
        dismissProgressDialog();
        // 请求类型 0 为关注、1 为取消关注，取反即为新的关注状态
        information.attentionState = (requestValue + 1) % 2;
        // Pushes the new state into the page: request type 1 gives state 0 and calls
        // "javascript:renderFocus(0)".
        webView.loadUrl("javascript:renderFocus(" + information.attentionState + ")");
        updateActionButtons();
    }

    @CallbackMethod(id = "error")
    private void onError(Object... params) {
        dismissProgressDialog();
        showToast(params[1].toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The web view is paused and resumed together with the activity.
        if (webView != null)
            webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null)
            webView.onPause();
    }

    @Override
    public void onDestroy() {
        // Undoes the callback, bridge and download registrations, clears the hand-off entry and
        // destroys the web view.
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
        JsBridge.getInstance().removeHandler(JsBridge.DEFAULT_PATH);
        GameDownloadManager.getInstance(this).removeListener(TAG);
        GameDownloadManager.getInstance(this).removeGroup(DOWNLOAD_GROUP_ID);
        DataCache.getInstance().remove(KEY_INFORMATION_DETAIL);
        if (webView != null)
            webView.destroy();
    }

    @Override
    public String getPageName() {
        return "资讯详情页面";
    }
}
