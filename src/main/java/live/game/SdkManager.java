/*
 * Serves as the entry point a game calls to drive the SDK: a lazily created singleton that keeps
 * the application context, an initialized flag and the game's login and payment callbacks. init
 * must run first. It caches the game's key and channel and a device identifier in
 * PublicCacheManager, sends device info and prepares the user and payment managers. The login,
 * role and payment calls hand work to UserManager and dialogs, while the on... methods relay
 * outcomes to whichever callbacks were last stored. logout and resetSubAccountToken use the
 * context captured by init.
 */
package live.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import cn.zalvatra.gamesdk.home.model.GameInfo;
import cn.zalvatra.gamesdk.home.model.GameItem;
import cn.zalvatra.gamesdk.home.model.LoginModel;
import cn.zalvatra.gamesdk.home.model.UserInfo;
import cn.zalvatra.gamesdk.sdkcallback.ILoginCallback;
import cn.zalvatra.gamesdk.sdkcallback.IPayResultCallback;

import com.ta.utdid2.device.UTDevice;

public class SdkManager {

    /**
     * Created on the first getInstance call; the constructor registers it on CallbackBus under
     * CALLBACK_TAG, so registration happens once.
     */
    private static SdkManager instance;
    private Context appContext;
    private LoginDialog loginDialog;
    private LoginDialog authDialog;
    /**
     * These hold the most recent callbacks passed in by the game; later calls overwrite them.
     */
    private ILoginCallback loginCallback;
    private IPayResultCallback payCallback;
    private Dialog dialog;

    private boolean initialized = false;
    private static final String CALLBACK_TAG = "SdkMainBegsession";

    private SdkManager() {
        CallbackBus.getInstance().register(CALLBACK_TAG, this);
    }

    /**
     * synchronized keeps two threads from each creating and registering an instance.
     */
    public static synchronized SdkManager getInstance() {
        if (instance == null) {
            instance = new SdkManager();
        }
        return instance;
    }

    public void init(Activity activity, String appKey, String channelId) {
        // The flag is set before the setup steps, so it is already true if any of them throws.
        initialized = true;

        // The cache is created with the activity before the put calls below, which use the
        // no-argument getInstance.
        PublicCacheManager.getInstance(activity);

        GameInfo gameInfo = new GameInfo();
        gameInfo.appKey = appKey;
        gameInfo.channelId = channelId;
        PublicCacheManager.getInstance().put("gameInfo", gameInfo);

        String utdid = UTDevice.getUtdid(activity.getApplicationContext());
        PublicCacheManager.getInstance().put("HeaderUUID", utdid);

        ReportManager.getInstance(activity).uploadDeviceInfo();

        UserManager.getInstance(activity.getApplicationContext());
        PayController2.getInstance(activity.getApplicationContext());

        // This is stored last, and logout and resetSubAccountToken rely on it, so they need init
        // to have completed.
        appContext = activity.getApplicationContext();
    }

    public void login(Activity activity, ILoginCallback callback) {
        if (checkInitialized(activity)) return;

        // A null callback keeps the previously stored one, which lets startPay trigger a login
        // without dropping the game's callback.
        if (callback != null) {
            loginCallback = callback;
        }
        UserManager.getInstance(activity).showPrepareLoginDialog(activity, null, true);
    }

    public void login(Activity activity, LoginModel params, ILoginCallback callback) {
        if (checkInitialized(activity)) return;

        if (callback != null) {
            loginCallback = callback;
        }
        UserManager.getInstance(activity).showPrepareLoginDialog(activity, params, true);
    }

    // Shows a hint and returns true when init() has not been called yet.
    private boolean checkInitialized(Activity activity) {
        if (!initialized) {
            Toast.makeText(activity, "请先调用sdk init方法", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    public void updateRoleData(Activity activity, String serverId, String serverName, String roleId, String roleName, String roleLevel, String vipLevel) {
        if (checkInitialized(activity)) return;

        // Role data can only be attached to the current sub-account; with no user or no
        // sub-account, a toast is shown instead.
        UserInfo userInfo = UserManager.getInstance(activity).getUserInfo();
        UserInfo.SubAccount currentSonAccount = userInfo != null ? userInfo.getCurrentSubAccount() : null;
        if (currentSonAccount != null) {
            currentSonAccount.setRoleData(serverId, serverName, roleId, roleName, roleLevel, vipLevel);
            // The updated user info is saved before loginGame is called, and the outcome of that
            // call is not passed back to the game.
            UserManager.getInstance(activity).setUserInfo(userInfo);

            UserManager.getInstance(activity).loginGame(new ResponseCallback() {
                @Override
                public void onSuccess(int code, ApiResponse response) {
                }

                @Override
                public void onFailure(int code, String errorMsg) {
                }
            });
        } else {
            Toast.makeText(activity, "角色还没登录", Toast.LENGTH_SHORT).show();
        }
    }

    public String getUid(Activity activity) {
        UserInfo userInfo = UserManager.getInstance(activity).getUserInfo();
        // Returns an empty string, not null, when no user is stored; unlike the other entry calls,
        // it does not check init.
        return userInfo != null ? userInfo.uid : "";
    }

    /**
     * Order: the sub-account token is dropped (while the user and token still stand), then the
     * user session ends, then listeners are notified.
     */
    public void logout() {
        resetSubAccountToken();
        UserManager.getInstance(appContext).logout();
        onLogout();
    }

    public void startPay(Activity activity, String gameOrderId, int price, String itemCode, String itemName, String extrasParams, IPayResultCallback callback) {
        if (checkInitialized(activity)) return;

        // Taps rejected by ClickThrottle return silently without calling the pay callback.
        if (!ClickThrottle.tryAcquire()) {
            return;
        }

        GameItem item = new GameItem();
        item.itemCode = itemCode;
        item.itemName = itemName;
        item.gameOrderId = gameOrderId;
        item.price = price;
        item.extrasParams = extrasParams;

        // The callback and item are stored before the login check, so they replace earlier ones
        // even when the user must log in first and the charge dialog is not shown.
        payCallback = callback;
        PublicCacheManager.getInstance().put("payitem", item);

        UserInfo userInfo = UserManager.getInstance(activity).getUserInfo();
        if (userInfo == null || userInfo.getCurrentSubAccount() == null) {
            // The cast selects the two-argument login, and passing null keeps the existing login
            // callback.
            login(activity, (ILoginCallback) null);
            Toast.makeText(activity, "请登录游戏", Toast.LENGTH_LONG).show();
            return;
        }

        new GameChargeDialog().show(activity.getFragmentManager(), "GameChargeDialog");
    }

    public void showLoginDialog(Activity activity, UserManager.LoginCallback callback) {
        // Only one login dialog is tracked; an open one is dismissed before a new one replaces it.
        if (loginDialog != null) {
            loginDialog.dismiss();
        }
        loginDialog = new LoginDialog(callback, true);
        loginDialog.show(activity.getFragmentManager(), "LoginDialog");
    }

    public void onLoginSuccess(Activity activity, String userId, String token, boolean isNewUser, String extraData) {
        // Results are dropped when the game has registered no login callback.
        if (loginCallback != null) {
            loginCallback.loginSuccess(userId, token, isNewUser, extraData);
        }
    }

    public void onLoginError(int errorCode, String errorMsg) {
        if (loginCallback != null) {
            loginCallback.loginError(errorCode, errorMsg);
        }
    }

    public void onLogout() {
        // The floating component is notified through CallbackBus before the game's own logout
        // callback runs.
        CallbackBus.getInstance().invokeCallbackTo("showDot", "SDK_FLOATING", true, "false");
        if (loginCallback != null) {
            loginCallback.onLogout();
        }
    }

    public void onPayResult(int resultCode, String orderId) {
        if (payCallback != null) {
            payCallback.payResult(resultCode, orderId);
        }
    }

    public void resetSubAccountToken() {
        UserManager userManager = UserManager.getInstance(appContext);
        UserInfo userInfo = userManager.getUserInfo();
        // sonLogout is called only when a user with a current sub-account exists; otherwise
        // nothing happens.
        if (userInfo != null && userInfo.getCurrentSubAccount() != null) {
            userManager.sonLogout(userInfo.getCurrentSubAccount().sonToken);
        }
    }

    public void openFloatingMenu(Activity activity) {
        // Without init only the cache is created, so the floating menu can still open before init.
        if (!initialized) {
            PublicCacheManager.getInstance(activity);
        }
        FloatingMenu.open((Context) activity);
    }

    public void closeFloatingMenu(Activity activity) {
        FloatingMenu.close(activity);
    }

    public void showFloatingEntry(Activity activity) {
        FloatingMenu.showEntry(activity);
    }

    public void onActivityExit(Activity activity) {
        // Leaving the activity drops the current sub-account token but does not end the user
        // session.
        resetSubAccountToken();
    }
}
