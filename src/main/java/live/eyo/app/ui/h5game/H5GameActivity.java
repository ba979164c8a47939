/*
 * Hosts an HTML5 game in a CustomWebView and exposes native operations (SDK init, login, payment,
 * role data) to the page through CallbackMethad-annotated handlers, registered on JsBridge2 in
 * onCreate and removed in onDestroy. The game URL comes from a GameInfo placed in DataCache under
 * DETAIL_GAME_INFO_KEY or, when that is absent, from the FROM_INTENT_RUL extra that this
 * activity's pinned shortcuts carry. Two fields carry state between calls: sdkInitialized gates
 * login, and pendingLoginResult holds a page login callback across a trip to LoginActivity until
 * updateLoginState arrives. A floating menu offers sub-accounts, gift packs, a desktop shortcut
 * and exit.
 */
package live.eyo.app.ui.h5game;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.graphics.drawable.IconCompat;

import cn.zalvatra.gamesdk.EYOAPI;
import cn.zalvatra.gamesdk.callback.CallbackMethad;
import cn.zalvatra.gamesdk.home.model.LoginModel;
import cn.zalvatra.gamesdk.sdkcallback.ILoginCallback;
import cn.zalvatra.gamesdk.sdkcallback.IPayResultCallback;
import cn.zalvatra.gamesdk.view.CustomWebView;
import cn.zalvatra.gamesdk.webviewroute.Request;

import com.drararia.custom_library.callback.CallbackMethod;

import java.util.Map;

import live.game.R;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.game.ImageLoader;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.DialogUtils;
import live.game.FloatingButtonHelper;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import live.game.UserManager;
import live.game.SubAccountDialog;
import live.game.GiftPackageFragment;
import live.game.SdkManager;
import live.game.JsCallbackResult;
import live.game.JsBridge2;

import org.json.JSONException;
import org.json.JSONObject;

public class H5GameActivity extends BaseActivity implements View.OnClickListener {

    public static final String GAME_PACKAGE = "cn.drararia.game";
    private static final String PRE_URL_KEY = "pre_url"; //记录上一个加载的URL
    /**
     * Intent extra holding the game URL; createShortcut writes the same literal string, so both
     * must change together.
     */
    private static final String FROM_INTENT_URL_KEY = "FROM_INTENT_RUL";
    public static final String DETAIL_GAME_INFO_KEY = "DetailGameInfo";

    private CustomWebView webView;
    private String gameUrl;
    private ImageView splashView;
    public static final String INSTALL_SHORTCUT_ACTION = "com.android.launcher.action.INSTALL_SHORTCUT";
    /**
     * Double-back exit: with the 1500 ms window, a press at t=0 only shows the snackbar, a second
     * at t=1200 exits, but a second at t=2000 just restarts the window.
     */
    long lastBackPressTime;
    long backPressInterval = 1500L;

    private FloatingButtonHelper loadingController;
    private GameInfo gameInfo;
    /**
     * Set only by initSdk when an appKey is supplied and never reset; login refuses to run until
     * it is true.
     */
    private boolean sdkInitialized = false;
    /**
     * Page login callback parked while the user is sent to LoginActivity; consumed by
     * onLoginStateUpdated and cleared only after a successful SDK login.
     */
    private JsCallbackResult pendingLoginResult = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_h5_game);
        initViews();
        // The key "H5GameActivity" is also passed with the shortcut permission request, so the
        // updateLoginState and onAllow handlers below depend on this registration.
        CallbackDispatcher.getInstance().registerKeyed("H5GameActivity", this);
        // DataCache must be initialised before getInstance() is read on the next line.
        DataCache.init(this);
        gameInfo = (GameInfo) DataCache.getInstance().get(DETAIL_GAME_INFO_KEY);
        JsBridge2.getInstance().registerHandler(JsBridge2.DEFAULT_PATH, this);
        loadingController = new FloatingButtonHelper(this);
        loadingController.delayShow();
        // URL priority: cached GameInfo first, then the shortcut intent extra; with neither, the
        // activity shows a toast and closes.
        if (gameInfo != null) {
            loadGameUrl(gameInfo.downloadUrl);
        } else {
            if (getIntent() != null) {
                String fromUrl = getIntent().getStringExtra(FROM_INTENT_URL_KEY);
                if (!TextUtils.isEmpty(fromUrl)) {
                    loadGameUrl(fromUrl);
                } else {
                    showToast("游戏丢了???");
                    finish();
                }
            } else {
                showToast("游戏丢了???");
                finish();
            }

        }
    }

    /**
     * Records the URL as the web view's home (reloaded by onLogout) and in DataCache as the
     * previously loaded URL.
     */
    private void loadGameUrl(String url) {
        gameUrl = url;
        webView.setHomeUlr(gameUrl);
        webView.loadUrl(gameUrl);
        DataCache.getInstance().put(PRE_URL_KEY, gameUrl);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A restored activity has already shown its splash, so it is hidden at once instead of
        // waiting for the delayed removal.
        splashView.setVisibility(View.GONE);
    }

    private void initViews() {
        splashView = findViewById(R.id.splash);
        webView = findViewById(R.id.webView);
        webView.setActivity(this);
        // The splash is hidden and removed from root_view 3000 ms after the views are set up,
        // regardless of page load progress.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewGroup vg = findViewById(R.id.root_view);
                splashView.setVisibility(View.GONE);
                vg.removeView(splashView);
            }
        }, 3000);

        findViewById(R.id.btn_sub_account).setOnClickListener(this);
        findViewById(R.id.btn_gift_pkg).setOnClickListener(this);
        findViewById(R.id.btn_create_shortcut).setOnClickListener(this);
        findViewById(R.id.btn_exit).setOnClickListener(this);
    }

    /*
     * 清理掉WebView加载过数据的痕迹
     */
    private void clearWebDataForNewHost() {
        String oldUrl = (String) DataCache.getInstance().getOrDefault(PRE_URL_KEY, "");
        if ((!TextUtils.isEmpty(oldUrl))) {
            // Uri.getHost() returns null for a URL without a host; the resulting exception is
            // caught below and only logged.
            try {
                if (!Uri.parse(oldUrl).getHost().equals(Uri.parse(oldUrl).getHost())) {
                    webView.clearWebData();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Lifecycle calls are forwarded so the web view pauses and resumes with the activity.
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }


    @Override
    public void onBackPressed() {
        long pressTime = System.currentTimeMillis();
        if (pressTime - lastBackPressTime < backPressInterval) {
            super.onBackPressed();
        } else {
            lastBackPressTime = pressTime;
            showSnackbar("再按一次退出");
        }

    }

    /**
     * Checks the user held by UserManager, which is a different source from the DataCache
     * "UserInfo" entry that login() reads.
     */
    private boolean isUserLoggedIn() {
        return (UserManager.getInstance(this).getUserInfo() != null);
    }

    @Override
    public void onClick(View v) {
        // Gift pack and sub-account dialogs need a logged-in user; each of the first three buttons
        // collapses the floating menu afterwards, while exit just closes the activity.
        switch (v.getId()) {
            case R.id.btn_gift_pkg:
                if (isUserLoggedIn()) {
                    new GiftPackageFragment().show(getFragmentManager(), "GiftPackageDialog");
                } else {
                    Toast.makeText(this, "未登录", Toast.LENGTH_SHORT).show();
                }
                loadingController.toggleExpand();
                break;
            case R.id.btn_sub_account:
                if (isUserLoggedIn()) {
                    SubAccountDialog.newInstance(true).show(getFragmentManager(), "SubAccountDialog");
                } else {
                    Toast.makeText(this, "未登录", Toast.LENGTH_SHORT).show();
                }
                loadingController.toggleExpand();
                break;
            case R.id.btn_create_shortcut:
                if (gameInfo != null) {
                    requestShortcutPermission();

                } else {
                    showToast("已添加到桌面");
                }

                loadingController.toggleExpand();
                break;
            case R.id.btn_exit:
                finish();
                break;

        }
    }

    /**
     * 初始化SDK
     */
    @CallbackMethad(id = "init")
    public void initSdk(Request request, final JsCallbackResult result) {
        final String appKey = request.parameters.get("appKey");
        final String orientation = request.parameters.get("orientation");  //horizontal -> 横屏  ; vertical 竖屏
        if (!TextUtils.isEmpty(appKey)) {
            sdkInitialized = true;
            // Success is reported to the page right after this call, without waiting on any SDK
            // callback.
            EYOAPI.init(this, appKey, "100000");
            result.params.put("code", 0);
            result.params.put("msg", "成功");
            result.send();
            // Orientation is applied 1000 ms later on the main thread; any value other than
            // "vertical" or "horizontal" leaves it unchanged.
            CallbackDispatcher.getInstance().postOnMainDelayed(new Runnable() {
                @Override
                public void run() {
                    if ("vertical".equals(orientation)) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else if ("horizontal".equals(orientation)) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }


                }
            }, 1000);

        } else {
            Toast.makeText(this, "请传入appKey", Toast.LENGTH_SHORT).show();
            result.params.put("code", -1);
            result.params.put("msg", "请传入appKey");
            result.send();
        }
    }

    /**
     * 游戏登录
     */
    @CallbackMethad(id = "login")
    public void login(Request request, final JsCallbackResult result) {
        // Precondition: initSdk must have succeeded earlier in this activity's life, otherwise
        // code -1 is returned immediately.
        if (!sdkInitialized) {
            result.params.put("code", -1);
            result.params.put("msg", "未调用初始化方法");
            Toast.makeText(this, "未调用初始化方法", Toast.LENGTH_SHORT).show();
            result.send();
            return;
        }
        final UserInfo userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
        if (userInfo == null) {
            // Only the confirm button opens LoginActivity and parks the callback; any other choice
            // leaves the page's login request unanswered.
            DialogUtils.createDefaultDialog(this, "需要登录才能操作哦", false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogUtils.CONFIRM) {
                        startActivity(new Intent(H5GameActivity.this, LoginActivity.class));
                        pendingLoginResult = result;
                    }
                }
            }).show();

        } else {
            loginWithUserInfo(result, userInfo);
        }
    }

    /**
     * Phone number takes precedence over username; if both are empty the LoginModel keeps its
     * defaults and is still sent to the SDK.
     */
    private void loginWithUserInfo(final JsCallbackResult result, UserInfo userInfo) {
        LoginModel loginModel = new LoginModel();
        // loginType: 1 手机号登录, 2 用户名登录
        if (!TextUtils.isEmpty(userInfo.phone)) {
            loginModel.loginType = 1;
            loginModel.uName = userInfo.phone;
            loginModel.setPwd(userInfo.getPwd(), false);
        } else if (!TextUtils.isEmpty(userInfo.uName)) {
            loginModel.loginType = 2;
            loginModel.uName = userInfo.uName;
            loginModel.setPwd(userInfo.getPwd(), false);
        }

        SdkManager.getInstance().login(this, loginModel, new ILoginCallback() {
            @Override
            public void loginSuccess(String openId, String accessToken, boolean isFastLogin, String channel) {
                JSONObject userInfo = new JSONObject();
                try {
                    // On success the nickname and avatar come from UserManager's SDK user, while
                    // uid is the openId the SDK returned.
                    cn.zalvatra.gamesdk.home.model.UserInfo sdkUser = UserManager.getInstance(getApplicationContext()).getUserInfo();
                    userInfo.put("uid", openId);
                    userInfo.put("nickName", sdkUser.nickname);
                    userInfo.put("avatar", sdkUser.usericon);
                    result.params.put("userInfo", userInfo);

                    result.params.put("code", 0);
                    result.params.put("msg", "成功");
                    result.send();
                    // Clearing here stops a later updateLoginState event from logging in again
                    // with an already answered callback.
                    pendingLoginResult = null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void loginError(int code, String errString) {
                //通知H5登录失败
                Toast.makeText(H5GameActivity.this, errString, Toast.LENGTH_SHORT).show();
                // On failure userInfo is sent as an empty string rather than an object, with code
                // -1 and the SDK's error text.
                result.params.put("userInfo", "");
                result.params.put("code", -1);
                result.params.put("msg", errString);
                result.send();
            }

            @Override
            public void onLogout() {
                // On logout the page returns to the home URL set in loadGameUrl.
                webView.loadHomeUrl();
            }
        });
    }

    /**
     * 登录回调事件
     */
    @CallbackMethod(id = "updateLoginState")
    private void onLoginStateUpdated(Object... params) {
        // Resumes a login parked by login(): once the cached user exists and a callback is
        // waiting, the SDK login runs with it.
        final UserInfo userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
        if (userInfo != null) {
            if (pendingLoginResult != null) {
                loginWithUserInfo(pendingLoginResult, userInfo);
            }
        }
    }

    /**
     * Returns null when there is no SDK user or no current sub-account; in both cases it shows a
     * toast and sends the result with no code or msg added.
     */
    private cn.zalvatra.gamesdk.home.model.UserInfo fetchUserInfo(JsCallbackResult result) {
        cn.zalvatra.gamesdk.home.model.UserInfo userInfo = UserManager.getInstance(this).getUserInfo();
        if (userInfo == null) {
            Toast.makeText(this, "请重新登录游戏", Toast.LENGTH_SHORT).show();
            result.send();
            return null;
        } else if (userInfo.getCurrentSubAccount() == null) {
            Toast.makeText(this, "请重新登录游戏", Toast.LENGTH_SHORT).show();
            result.send();
            return null;
        }

        return userInfo;
    }


    @CallbackMethad(id = "pay")
    public void pay(Request request, final JsCallbackResult result) {
        fetchUserInfo(result);
        Map<String, String> params = request.parameters;
        // price is parsed with Integer.parseInt, so "600" becomes 600 while a missing or
        // non-numeric value throws NumberFormatException; the SDK's result code and message are
        // passed back unchanged.
        EYOAPI.pay(this, params.get("gameOrderId"), Integer.parseInt(params.get("price")), params.get("itemCode"), params.get("itemName"), params.get("extrasParams"), new IPayResultCallback() {
            @Override
            public void payResult(int i, String s) {
                result.params.put("code", i);
                result.params.put("msg", s);
                result.send();
            }
        });
    }


    @CallbackMethad(id = "setRoleData")
    public void setRoleData(Request request, JsCallbackResult result) {
        // Role fields are forwarded as the raw strings from the request, and success is reported
        // without any result from the SDK call.
        EYOAPI.setRoleData(this, request.parameters.get("roleId"), request.parameters.get("roleName"), request.parameters.get("roleLevel"), request.parameters.get("vipLevel"), request.parameters.get("zoneId"), request.parameters.get("zoneName"));
        result.params.put("code", 0);
        result.params.put("msg", "成功");
        result.send();
    }

    /**
     * Reached via the "onAllow" id once the shortcut permission requested under "H5GameActivity"
     * is granted; uses the cached game's name as the label.
     */
    @CallbackMethod(id = "onAllow")
    public void onAllowPermission(Object... params) {
        createDesktopShortcut(gameInfo.gameName);
    }

    //运行时权限请求
    private void requestShortcutPermission() {
        // The permission is requested only where the launcher supports pinned shortcuts; otherwise
        // the user gets a toast.
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(this)) {
            requestPermissions(buildPermissionRequest(new String[]{"com.android.launcher.permission.INSTALL_SHORTCUT"}, "H5GameActivity"));
        } else {
            Toast.makeText(this, "不支持添加桌面", Toast.LENGTH_SHORT).show();
        }

    }

    //创建快捷方式
    private void createDesktopShortcut(final String gameNmae) {
        //创建一个固定快捷方式
        ImageLoader.with(this).asBitmap().load(gameInfo.gameIcon).into(new SimpleTarget<Bitmap>() {

            // The icon bitmap loads asynchronously, so the shortcut is only built once Glide
            // delivers it.
            @Override
            public void onResourceReady(Bitmap obj, Transition<? super Bitmap> transition) {
                createShortcut(obj, transition);
            }

            public void createShortcut(Bitmap resource, Transition<? super Bitmap> transition) {
                // The shortcut reopens this activity with the current game URL as an extra, which
                // onCreate uses when no GameInfo is cached; CLEAR_TOP drops activities above an
                // existing instance.
                Intent splash = new Intent(H5GameActivity.this, H5GameActivity.class);
                splash.setPackage(H5GameActivity.this.getPackageName());
                splash.putExtra("FROM_INTENT_RUL", gameUrl);
                splash.setAction("eyo.live.app.SHORTCUT");
                splash.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // gameUrl doubles as the shortcut id, so pinning the same game again reuses one
                // id.
                ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(H5GameActivity.this, gameUrl)

                        .setIcon(IconCompat.createWithBitmap(resource))
                        .setShortLabel(gameNmae)
                        .setIntent(splash)
                        .build();

                // The launcher fires this broadcast to MyReceiver only after the shortcut is
                // actually pinned.
                PendingIntent intent = PendingIntent.getBroadcast(H5GameActivity.this, 0, new Intent(H5GameActivity.this, MyReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                ShortcutManagerCompat.requestPinShortcut(H5GameActivity.this, info, intent.getIntentSender());

                // The toast appears as soon as the request is made, before the launcher confirms;
                // the dialog then points the user to the launcher's shortcut permission.
                Toast.makeText(H5GameActivity.this, "已添加桌面", Toast.LENGTH_SHORT).show();
                DialogUtils.createConfirmDialog(H5GameActivity.this, "如果添加到桌面失败请在权限管理中把\"显示桌面快捷方式\"打开", "", "确定", true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();


            }
        });

    }

    /**
     * Receives the pin-success callback and only logs it.
     */
    public static class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("MyReceiver", "onReceive: ");

        }
    }


    @Override
    public void onDestroy() {
        // Destroys the web view and undoes onCreate's registrations; removing the cached GameInfo
        // makes a later launch fall back to the intent URL.
        super.onDestroy();
        webView.destroy();

        DataCache.getInstance().remove(DETAIL_GAME_INFO_KEY);
        CallbackDispatcher.getInstance().unregisterKeyed("H5GameActivity");
        JsBridge2.getInstance().unregisterHandler(JsBridge2.DEFAULT_PATH);
    }

    @Override
    public String getPageName() {
        // Page name reported through BaseActivity.
        return "h5游戏";
    }
}
