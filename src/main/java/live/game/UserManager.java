/*
 * Manages the logged-in user and the list of recent logins, and keeps both in PublicCacheManager
 * under "LoginModelHistory" and "UserHistory". It also wraps the account endpoints: register,
 * login, bind, sub accounts, verify codes, passwords, real-name checks and game login. There is
 * one instance, built with the application context, and its constructor reloads the saved history.
 * Most requests follow the same steps: record the URL in ApiConfig, build a POST tagged with that
 * URL, add params and enqueue. Results go out through CallbackBus by callback name, or to a
 * LoginCallback or ResponseCallback. Success handlers that change the user go through setUserInfo,
 * so the in-memory user and the cached copy move together.
 */
package live.game;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.zalvatra.gamesdk.home.model.LoginModel;
import cn.zalvatra.gamesdk.home.model.UserInfo;

import com.ta.utdid2.device.UTDevice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 用户账号及用户信息管理
 */

public class UserManager {

    /**
     * Holds the application context, used for the Wi-Fi check and for UTDevice.getUtdid.
     */
    private Context context;

    /**
     * Newest login first, at most six entries. It is written back to the cache after every change.
     */
    private List<LoginModel> loginHistory;
    /**
     * Null means no user is loaded. getUserInfo fills it from the cache the first time it is read.
     */
    private UserInfo userInfo;
    private static UserManager instance;

    public int pendingAction = 0;

    /**
     * Kept so that showPrepareLoginDialog can refuse to open a second dialog while one is still
     * added.
     */
    private PrepareLoginDialog loginDialog;

    private UserManager(Context context) {
        this.context = context;
        // The cached object is cast without a check. If nothing has been saved yet, the list
        // starts empty.
        loginHistory = (List<LoginModel>) PublicCacheManager.getInstanceIfCreated().get("LoginModelHistory");
        if (loginHistory == null) {
            loginHistory = new ArrayList();
        }
    }

    public static synchronized UserManager getInstance(Context context) {

        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Removing first means an equal model moves to the front instead of appearing twice. The size
     * check runs after the insert: 6 entries plus a new one makes 7, and the oldest is dropped,
     * leaving 6. Re-adding an existing entry keeps the count the same.
     */
    public void addLoginHistory(LoginModel model) {
        loginHistory.remove(model);
        loginHistory.add(0, model);
        if (loginHistory.size() >= 7) {
            loginHistory.remove(loginHistory.size() - 1);
        }

        // The same list object is written back to the cache, so the cache and memory match.
        PublicCacheManager.getInstanceIfCreated().put("LoginModelHistory", loginHistory);
    }

    public void removeLoginHistory(LoginModel model) {
        loginHistory.remove(model);
        PublicCacheManager.getInstanceIfCreated().put("LoginModelHistory", loginHistory);
    }

    public List<LoginModel> getLoginHistory() {
        return loginHistory;
    }

    public boolean isLoginHistoryEmpty() {
        return loginHistory == null || loginHistory.isEmpty();
    }

    /**
     * The cache is read only while the field is null. After clearUserInfo or logout it is read
     * again, but by then "UserHistory" has been removed.
     */
    public UserInfo getUserInfo() {
        if (userInfo == null) {
            userInfo = (UserInfo) PublicCacheManager.getInstanceIfCreated().get("UserHistory");
        }
        return userInfo;

    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        PublicCacheManager.getInstanceIfCreated().put("UserHistory", this.userInfo);
    }

    public void clearUserInfo() {
        userInfo = null;
        PublicCacheManager.getInstanceIfCreated().remove("UserHistory");
    }

    /**
     * Returns the most recently added login, or null when the history is empty.
     */
    public LoginModel getLatestLoginModel() {
        if (loginHistory.size() == 0) {
            return null;
        }
        return loginHistory.get(0);
    }

    /**
     * 登出
     */
    public void logout() {

        // Clears the sub account id, the saved user and the token. It re-saves the login history,
        // so past accounts stay listed after logout.
        PublicCacheManager.getInstanceIfCreated().remove("currentSubId");
        PublicCacheManager.getInstanceIfCreated().put("LoginModelHistory", loginHistory);
        PublicCacheManager.getInstanceIfCreated().remove("UserHistory");
        userInfo = null;
        PublicCacheManager.getInstanceIfCreated().remove("token");

    }

    /**
     * Changes only the in-memory user. It does not call setUserInfo, so the cache is updated only
     * by a later setUserInfo. It returns early with a log line when no user is loaded.
     */
    public void addSubAccount(UserInfo.SubAccount subAccount) {
        UserInfo user = getUserInfo();
        if (user == null) {
            LogUtils.error("未登录");
            return;

        }
        if (user.son == null) {
            user.son = new ArrayList<>();
        }
        user.son.add(subAccount);
    }

    /**
     * Copies only the nickname, onto every stored entry with the same id, then persists. It
     * expects a loaded user whose son list is not null.
     */
    public void updateSubAccountLocal(UserInfo.SubAccount subAccount) {
        UserInfo user = getUserInfo();
        for (UserInfo.SubAccount item : user.son) {
            if (item.id.equals(subAccount.id)) {
                item.nickname = subAccount.nickname;
            }
        }
        setUserInfo(user);
    }

    /**
     * 获取子账号信息
     */
    public List<UserInfo.SubAccount> getSubAccounts() {

        UserInfo user = getUserInfo();
        if (user == null) {
            LogUtils.error("未登录");
            return new ArrayList<>();

        }
        if (user.son == null) {
            user.son = new ArrayList<>();
        }
        // Sets isDefault on each entry by comparing its id with the current sub account. If there
        // is no current account the flags are left as they were. The live list is returned, not a
        // copy.
        UserInfo.SubAccount current = user.getCurrentSubAccount();
        if (current != null) {
            for (UserInfo.SubAccount subAccount : user.son) {
                if (current.id.equals(subAccount.id)) {
                    subAccount.isDefault = true;
                } else {
                    subAccount.isDefault = false;
                }
            }
        }

        return user.son;
    }

    /**
     * 注册
     */
    public void register(final String callbackTarget, boolean phone, final String uname, final String pwd, final String code, final String successCallback, final String failCallback) {
        // The phone flag picks the phone or the account registration endpoint. pwd and sCode are
        // sent only when they are not empty.
        String url;
        if (phone) {
            url = "https://api.gamesdk.example/sdk/user3rd/registphone";
        } else {
            url = "https://api.gamesdk.example/sdk/user3rd/registaccount";
        }
        ApiConfig.getInstance().setUrl(url);
        HttpRequest.RequestBuilder requestBuilder = new HttpRequest.RequestBuilder().post().url(url).tag(url);
        requestBuilder.param("uName", uname);
        if (!TextUtils.isEmpty(pwd)) {
            requestBuilder.param("pwd", pwd);
        }
        if (!TextUtils.isEmpty(code)) {
            requestBuilder.param("sCode", code);
        }

        // usenetwork is 1 on Wi-Fi and 2 otherwise. The same encoding is used in login and
        // loginGame.
        requestBuilder.param("usenetwork", DeviceInfo.isWifiAvailable(context) ? 1 : 2);
        requestBuilder.param("uuid", UTDevice.getUtdid(context));

        requestBuilder.build().enqueue(new ResponseCallback() {
            @Override
            public void onFailure(int code, String message) {
                // Unlike most requests here, failure goes through invokeCallback with no target.
                CallbackBus.getInstance().invokeCallback(failCallback, true, code, message);
            }

            @Override
            public void onSuccess(int code, ApiResponse response) {
                // The new LoginModel is built from the name and password the caller submitted, not
                // from server data. It is then put at the front of the history before the success
                // callback receives it.
                LoginModel loginModel = new LoginModel();
                loginModel.uName = uname;
                loginModel.setPwd(pwd, false);
                //将账号加入历史记录
                addLoginHistory(loginModel);
                CallbackBus.getInstance().invokeCallbackTo(successCallback, callbackTarget, true, loginModel);

            }
        });
    }

    public void bindThirdPartyAccount(final String callbackTarget, final Object object, final int loginType, String openId, String qqid, boolean bindMyAccount, String pwd, String code, final String successCallback, final String failCallback) {

        ApiConfig.getInstance().setUrl("https://api.gamesdk.example/sdk/user3rd/bindubind");

        HttpRequest.RequestBuilder requestBuilder = new HttpRequest.RequestBuilder().post().url("https://api.gamesdk.example/sdk/user3rd/bindubind").tag("https://api.gamesdk.example/sdk/user3rd/bindubind");
        // The third-party openId travels as uName and the login type as type. The bindMyAccount
        // flag is sent as isGuest.
        requestBuilder.param("uName", openId);
        requestBuilder.param("type", loginType);
        if (!TextUtils.isEmpty(code)) {
            requestBuilder.param("sCode", code);
        }
        if (!TextUtils.isEmpty(pwd)) {
            requestBuilder.param("pwd", pwd);
        }
        if (!TextUtils.isEmpty(qqid)) {
            requestBuilder.param("qqid", qqid);
        }
        requestBuilder.param("isGuest", bindMyAccount);

        requestBuilder.param("uuid", UTDevice.getUtdid(context));

        requestBuilder.build().enqueue(new ResponseCallback() {
            @Override
            public void onFailure(int code, String message) {
                CallbackBus.getInstance().invokeCallbackTo(failCallback, callbackTarget, true, code, message);
            }

            @Override
            public void onSuccess(int code, ApiResponse response) {
                // On success the caller's own object is handed back unchanged. The response body
                // is not read.
                CallbackBus.getInstance().invokeCallbackTo(successCallback, callbackTarget, true, object);

            }
        });
    }

    /**
     * 登录
     *
     * @param callbackTarget  回调
     * @param loginModel      登录信息
     * @param successCallback 成功时的回调
     * @param failCallback    失败时的回调
     */
    public void login(final String callbackTarget, final LoginModel loginModel, final String successCallback, final String failCallback, LoginCallback loginCallback) {


        HttpRequest.RequestBuilder requestBuilder = new HttpRequest.RequestBuilder().post();
        String url = "";
        // loginType chooses the request. 1 and 2 log in with name and password, 3 uses the qqLogin
        // endpoint with openid, icon and nickname, and 4 is a guest login on the shared endpoint
        // with isguest 1. Any other value leaves the URL empty.
        switch (loginModel.loginType) {
            case 1:
            case 2:
                url = "https://api.gamesdk.example/sdk/user3rd/login";

                requestBuilder.param("uName", loginModel.uName);
                requestBuilder.param("pwd", loginModel.getPwd());
                requestBuilder.param("isguest", 0);
                break;
            case 3:
                url = "https://api.gamesdk.example/sdk/user3rd/qqLogin";
                requestBuilder.param("openid", loginModel.openId);
                requestBuilder.param("usericon", loginModel.usericon);
                requestBuilder.param("nickname", loginModel.nickname);
                requestBuilder.param("isguest", 0);
                break;
            case 4:
                url = "https://api.gamesdk.example/sdk/user3rd/login";
                requestBuilder.param("isguest", 1);
                break;
        }

        requestBuilder.url(url).tag(url);
        requestBuilder.param("usenetwork", DeviceInfo.isWifiAvailable(context) ? 1 : 2);
        requestBuilder.param("uuid", UTDevice.getUtdid(context));

        requestBuilder.build().enqueue(new ResponseCallback() {
            @Override
            public void onFailure(int code, String message) {
                // Failure first clears the saved user and token, so a later autoLogin fails at
                // once. After that, each notification path fires only if it was supplied: a
                // non-empty failCallback name, a non-null loginCallback.
                logout();
                if (!TextUtils.isEmpty(failCallback)) {
                    CallbackBus.getInstance().invokeCallback(failCallback, true, code, message);
                }
                if (loginCallback != null) {
                    loginCallback.onFailure(code, message);
                }
            }

            @Override
            public void onSuccess(int code, ApiResponse response) {
                // UserInfo.class was passed to enqueue, and parsedData is cast to it. The model
                // used to log in and the current time are attached so autoLogin can replay them.
                UserInfo user = (UserInfo) response.parsedData;
                user.loginModel = loginModel;
                user.lastLoginTime = System.currentTimeMillis();
                try {
                    if (loginModel.loginType != 4) {


                        // Only name-and-password logins (types 1 and 2) enter the history,
                        // carrying the icon the server returned. Types 3 and 4 never do.
                        if (loginModel.loginType == 1 || loginModel.loginType == 2) {
                            loginModel.usericon = user.usericon;

                            addLoginHistory(loginModel);
                        }

                    }

                    // Every successful login is marked for auto login, and the user is saved. An
                    // exception in this block is only printed, and the callbacks below still run.
                    loginModel.isAutoLogin = true;
                    user.loginType = loginModel.loginType;

                    setUserInfo(user);


                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(successCallback)) {
                    CallbackBus.getInstance().invokeCallbackTo(successCallback, callbackTarget, true, user);
                }
                if (loginCallback != null) {
                    loginCallback.onSuccess(user);
                }
            }
        }, UserInfo.class);
    }

    public void loginWithCallbackNull(final String callbackTarget, final LoginModel loginModel, final String successCallback, final String failCallback) {
        // Same as login but without a LoginCallback, so only the named CallbackBus callbacks are
        // notified.
        this.login(callbackTarget, loginModel, successCallback, failCallback, null);
    }

    public interface DoneCallback {
        void onDone();
    }

    /**
     * Receives the outcome of login, and of autoLogin, which has no CallbackBus names.
     */
    public interface LoginCallback {
        void onSuccess(UserInfo user);
        void onFailure(int code, String message);

    }

    /**
     * 切换到子账号
     */
    public void loginSubAccount(UserInfo.SubAccount subAccount, ResponseCallback callback) {

        ApiConfig.getInstance().setUrl("https://api.gamesdk.example/sdk/user/loginson");

        HttpRequest.RequestBuilder requestBuilder = new HttpRequest.RequestBuilder().post().url("https://api.gamesdk.example/sdk/user/loginson").tag("https://api.gamesdk.example/sdk/user/loginson");
        requestBuilder.param("id", subAccount.id);

        // The caller's ResponseCallback handles the reply directly. This method changes no local
        // state.
        requestBuilder.build().enqueue(callback, UserInfo.SubAccount.class);

    }

    /**
     * 添加子账号api调用
     */
    public void registerSubAccount(String parentId, final String nickname, final String callbackTarget, final String successCallback, final String failCallback) {

        ApiConfig.getInstance().setUrl("https://api.gamesdk.example/sdk/user/registson");

        HttpRequest.RequestBuilder requestBuilder = new HttpRequest.RequestBuilder().post().url("https://api.gamesdk.example/sdk/user/registson").tag("https://api.gamesdk.example/sdk/user/registson");
        requestBuilder.param("nickname", nickname);
        requestBuilder.param("parentid", parentId);
        requestBuilder.build().enqueue(new ResponseCallback() {
            @Override
            public void onFailure(int code, String message) {
                CallbackBus.getInstance().invokeCallbackTo(failCallback, callbackTarget, true, code, message);
            }

            @Override
            public void onSuccess(int code, ApiResponse response) {
                // The sub account is assembled locally from the requested nickname and the "id" in
                // response.data. If the JSON fails to parse, the error is printed and the account
                // is still added with status 1. The success callback carries no data.
                UserInfo.SubAccount subAccount = new UserInfo.SubAccount();
                subAccount.nickname = nickname;
                try {
                    JSONObject js = new JSONObject(response.data);

                    subAccount.id = js.optString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                subAccount.status = 1;

                addSubAccount(subAccount);

                CallbackBus.getInstance().invokeCallbackTo(successCallback, callbackTarget, true);
            }
        });
    }

    /**
     * Failure is ignored. On success, optInt gives 0 when "vipLevel" is missing, and the value is
     * stored on the saved user, which must already be loaded.
     */
    public void fetchUserLevel() {
        String url = "https://api.gamesdk.example/sdk/user3rd/getUserLevel";
        ApiConfig.getInstance().setUrl(url);

        HttpRequest.RequestBuilder requestBuilder = new HttpRequest.RequestBuilder().post().url(url).tag(url);

        requestBuilder.build().enqueue(new ResponseCallback() {
            @Override
            public void onFailure(int code, String message) {

            }

            @Override
            public void onSuccess(int code, ApiResponse response) {
                try {
                    JSONObject js = new JSONObject(response.data);

                    int vipLevel = js.optInt("vipLevel");

                    UserInfo user = getUserInfo();
                    user.vipLevel = vipLevel;
                    setUserInfo(user);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * 修改子账号昵称
     */
    public void updateSubAccountNickname(final UserInfo.SubAccount subAccount, final String newNickname, final String callbackTarget, final String successCallback, final String failCallback) {

        ApiConfig.getInstance().setUrl("https://api.gamesdk.example/sdk/user/updateson");

        HttpRequest.RequestBuilder requestBuilder = new HttpRequest.RequestBuilder().post().url("https://api.gamesdk.example/sdk/user/updateson").tag("https://api.gamesdk.example/sdk/user/updateson");
        requestBuilder.param("id", subAccount.id);
        requestBuilder.param("nickname", newNickname);
        requestBuilder.build().enqueue(new ResponseCallback() {
            @Override
            public void onFailure(int code, String message) {
                CallbackBus.getInstance().invokeCallbackTo(failCallback, callbackTarget, true, code, message);
            }

            @Override
            public void onSuccess(int code, ApiResponse response) {
                // The caller's object is changed first, and updateSubAccountLocal then copies its
                // nickname onto the stored entry with the same id.
                subAccount.nickname = newNickname;
                updateSubAccountLocal(subAccount);

                CallbackBus.getInstance().invokeCallbackTo(successCallback, callbackTarget, true);
            }
        });
    }

    public void showPrepareLoginDialog(Activity context, LoginModel createdAccount, boolean isFromUserModel) {

        // Returns while the previous dialog is still added, so at most one is shown. Otherwise a
        // new dialog is created for the given model and shown through the activity's
        // FragmentManager.
        if (loginDialog != null && loginDialog.isAdded()) {
            return;
        }
        loginDialog = new PrepareLoginDialog();
        loginDialog.setLoginModel(createdAccount);
        loginDialog.show(context.getFragmentManager(), "PrepareLoginDialog");
    }

    /**
     * 发送验证码
     */
    public void sendVerifyCode(final String callbackTarget, final String phone, final String captchaType, final String successCallback, final String failCallback) {
        ApiConfig.getInstance().setUrl("https://api.gamesdk.example/sdk/user/verifycode");

        HttpRequest.RequestBuilder requestBuilder = new HttpRequest.RequestBuilder().post().url("https://api.gamesdk.example/sdk/user/verifycode").tag("https://api.gamesdk.example/sdk/user/verifycode");
        requestBuilder.param("uName", phone);
        // captchaType is sent as type. The success callback carries no data, and the response body
        // is not used.
        requestBuilder.param("type", captchaType);

        requestBuilder.build().enqueue(new ResponseCallback() {
            @Override
            public void onFailure(int code, String message) {
                CallbackBus.getInstance().invokeCallbackTo(failCallback, callbackTarget, true, code, message);
            }

            @Override
            public void onSuccess(int code, ApiResponse response) {
                String data = response.data;
                CallbackBus.getInstance().invokeCallbackTo(successCallback, callbackTarget, true);
            }
        });
    }

    /**
     * 修改密码
     */
    public void changePassword(final String callbackTarget, final String uName, final String oldPwd, final String newPwd, final String code, final String successCallback, final String failCallback) {
        ApiConfig.getInstance().setUrl("https://api.gamesdk.example/sdk/user/pwdupdate");

        HttpRequest.RequestBuilder requestBuilder = new HttpRequest.RequestBuilder().post().url("https://api.gamesdk.example/sdk/user/pwdupdate").tag("https://api.gamesdk.example/sdk/user/pwdupdate");
        requestBuilder.param("uName", uName);
        // oldPwd and sCode are optional, but newPwd is always sent.
        if (!TextUtils.isEmpty(oldPwd)) {
            requestBuilder.param("oldPwd", oldPwd);
        }
        requestBuilder.param("newPwd", newPwd);
        if (!TextUtils.isEmpty(code)) {
            requestBuilder.param("sCode", code);
        }

        requestBuilder.build().enqueue(new ResponseCallback() {
            @Override
            public void onFailure(int code, String message) {
                CallbackBus.getInstance().invokeCallbackTo(failCallback, callbackTarget, true, code, message);
            }

            @Override
            public void onSuccess(int code, ApiResponse response) {
                UserInfo user = getUserInfo();
                if (user != null) {
                    // Updating the stored login model means a later autoLogin replays the new
                    // password.
                    user.loginModel.setPwd(newPwd, false);
                    setUserInfo(user);
                }
                CallbackBus.getInstance().invokeCallbackTo(successCallback, callbackTarget, true);
            }
        });
    }

    /**
     * 自动登录, 用上次保存的账号登录
     */
    public void autoLogin(final LoginCallback callback) {
        UserInfo user = getUserInfo();
        // With no saved user this fails at once with 501 and a fixed message, without sending a
        // request. callback must not be null on this path.
        if (user == null) {

            callback.onFailure(501, "\u8bf7\u624b\u52a8\u767b\u5f55");
            return;
        }
        // The saved loginModel is replayed with no CallbackBus names, so only callback hears the
        // result.
        login(null, user.loginModel, null, null, callback);


    }

    /**
     * 获取随机账号
     */
    public void fetchRandomAccount(final String callbackTarget, final String successCallback, final String failCallback) {
        String url = "https://api.gamesdk.example/sdk/user3rd/getrandomaccount";

        ApiConfig.getInstance().setUrl(url);

        HttpRequest.RequestBuilder requestBuilder = new HttpRequest.RequestBuilder().post().url(url).tag(url);


        requestBuilder.build().enqueue(new ResponseCallback() {
            @Override
            public void onFailure(int code, String message) {
                CallbackBus.getInstance().invokeCallbackTo(failCallback, callbackTarget, true, code, message);
            }

            @Override
            public void onSuccess(int code, ApiResponse response) {

                try {
                    // The success callback gets the generated name and password as two strings. If
                    // the JSON fails to parse, neither callback fires.
                    JSONObject data = new JSONObject(response.data);
                    String username = data.optString("uName");
                    String password = data.optString("pwd");

                    CallbackBus.getInstance().invokeCallbackTo(successCallback, callbackTarget, true, username, password);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void requestOAuthUrl(final String callbackTarget, final int threeLoginType, final String successCallback, final String failCallback) {
        String url = "https://api.gamesdk.example/sdk/user3rd/requestoauthurl";

        ApiConfig.getInstance().setUrl(url);

        HttpRequest.RequestBuilder requestBuilder = new HttpRequest.RequestBuilder().post().url(url).tag(url);

        requestBuilder.param("optype", threeLoginType);


        requestBuilder.build().enqueue(new ResponseCallback() {
            @Override
            public void onFailure(int code, String message) {
                CallbackBus.getInstance().invokeCallbackTo(failCallback, callbackTarget, true, code, message);
            }

            @Override
            public void onSuccess(int code, ApiResponse response) {

                try {
                    JSONObject jo = new JSONObject(response.data);
                    // This local url shadows the request URL and holds the "url" string from the
                    // response. It is empty if that key is missing.
                    String url = jo.optString("url");
                    CallbackBus.getInstance().invokeCallbackTo(successCallback, callbackTarget, true, url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 登录游戏
     */
    public void loginGame(ResponseCallback callback) {

        ApiConfig.getInstance().setUrl("https://api.gamesdk.example/sdk/user/logingame");

        HttpRequest.RequestBuilder requestBuilder = new HttpRequest.RequestBuilder().post().url("https://api.gamesdk.example/sdk/user/logingame").tag("https://api.gamesdk.example/sdk/user/logingame");
        // Needs a loaded user with a current sub account. isguest is 1 only for login type 4.
        UserInfo user = getUserInfo();

        requestBuilder.param("isguest", user.getLoginType() == 4 ? 1 : 0);
        requestBuilder.param("usenetwork", DeviceInfo.isWifiAvailable(context) ? 1 : 2);
        requestBuilder.param("userId", user.uid);
        requestBuilder.param("sonId", user.getCurrentSubAccount().id);
        // Prefixing "" turns each value into text. A null field is sent as "null".
        requestBuilder.param("zoneName", "" + user.getCurrentSubAccount().zoneName);
        requestBuilder.param("zoneId", "" + user.getCurrentSubAccount().zoneId);
        requestBuilder.param("roleId", "" + user.getCurrentSubAccount().roleId);
        requestBuilder.param("roleName", "" + user.getCurrentSubAccount().roleName);
        requestBuilder.param("roleLevel", "" + user.getCurrentSubAccount().roleLevel);
        requestBuilder.param("vipLevel", "" + user.getCurrentSubAccount().vipLevel);

        requestBuilder.build().enqueue(callback);

    }

    /**
     * 实名认证
     */
    public void authenticateRealName(final String callbackTarget, final String realName, final String idCard, final String successCallback, final String failCallback) {
        String url = "https://api.gamesdk.example/sdk/user/userAuthentication";

        ApiConfig.getInstance().setUrl(url);

        // The params are set before url and tag. The builder chain accepts either order.
        HttpRequest.RequestBuilder requestBuilder = new HttpRequest.RequestBuilder().post().param("realName", realName).param("idCard", idCard).url(url).tag(url);

        requestBuilder.build().enqueue(new ResponseCallback() {

            @Override
            public void onFailure(int code, String message) {
                CallbackBus.getInstance().invokeCallbackTo(failCallback, callbackTarget, true, code, message);
            }

            @Override
            public void onSuccess(int code, ApiResponse response) {

                UserInfo user = getUserInfo();
                // After the server accepts, the birthday is taken from parseIdCard. For an id it
                // rejects, the map may be empty, and birthday then becomes null.
                user.isAuth = true;
                Map<String, String> map = parseIdCard(idCard);
                user.birthday = map.get("birthday");
                setUserInfo(user);
                CallbackBus.getInstance().invokeCallbackTo(successCallback, callbackTarget, true);
            }
        });
    }

    /**
     * Fire and forget. Both outcomes are ignored, and ApiConfig is not updated.
     */
    public void sonLogout(String sonToken) {

        HttpRequest.RequestBuilder requestBuilder = new HttpRequest.RequestBuilder().post()
                .param("sonToken", sonToken)
                .url("https://api.gamesdk.example/sdk/user3rd/sonLogout").tag("https://api.gamesdk.example/sdk/user3rd/sonLogout");

        requestBuilder.build().enqueue(new ResponseCallback() {

            @Override
            public void onFailure(int code, String message) {

            }

            @Override
            public void onSuccess(int code, ApiResponse response) {

            }
        });
    }

    /**
     * 解析身份证
     *
     * @param idcard 身份证号
     * @return 返回实名认证需要的数据
     */
    public static Map<String, String> parseIdCard(String idcard) {


        // 出生日期
        String birthday = "";
        // All three results start as empty strings, so lengths other than 15 or 18 yield a map of
        // empty values.
        String age = "";

        // 性别
        String sexCode = "";

        // 当前年份
        int year = Calendar.getInstance().get(Calendar.YEAR);

        // 验证身份证是否合法
        boolean flag = true;
        char[] idChar = idcard.toCharArray();
        if (idChar.length == 15) {


            // A 15-character id must be all digits. The empty map is returned only when a
            // non-digit is found before the last character checked. A non-digit in the last
            // position clears flag, which skips parsing instead.
            for (int i = 0; i < idChar.length; i++) {

                if (flag) {
                    flag = Character.isDigit(idChar[i]);
                } else {
                    return new HashMap<>();
                }

            }
        } else if (idChar.length == 18) {


            // For 18 characters only the first 17 are checked, so the final character may be a
            // non-digit.
            for (int i = 0; i < idChar.length - 1; i++) {

                if (flag) {
                    flag = Character.isDigit(idChar[i]);
                } else {
                    return new HashMap<>();

                }
            }
        }

        // 若15和18位的身份证符合规则
        if (flag && idcard.length() == 15) {
            // 取出生日期
            birthday = "19" + idcard.substring(6, 8) + idcard.substring(8, 10) + idcard.substring(10, 12);
            // 取性别代码
            sexCode = Integer.parseInt(idcard.substring(idcard.length() - 3, idcard.length())) % 2 == 0 ? "F" : "M";
            // In the 15-character form the year is written as two digits, so "19" is prefixed. Sex
            // comes from whether the last three digits are odd (M) or even (F). Age is only the
            // current year minus the birth year, ignoring month and day.
            age = (year - Integer.parseInt("19" + idcard.substring(6, 8))) + "";
        }
        // 如果身份证是18位的
        else if (flag && idcard.length() == 18) {

            // 取出生日期
            birthday = idcard.substring(6, 10) + idcard.substring(10, 12) + idcard.substring(12, 14);
            // 取性别代码
            sexCode = (Integer.parseInt(idcard.substring(idcard.length() - 4, idcard.length() - 1)) % 2 == 0) == true ? "F" : "M";
            // If characters 6–13 are 19900307 and 14–16 are 123, then birthday is 19900307, 123 is
            // odd so sexCode is M, and age is the current year minus 1990.
            age = (year - Integer.parseInt(idcard.substring(6, 10))) + "";
        }


        // Keys are always birthday, age and sexCode when this point is reached.
        Map<String, String> map = new HashMap<>();
        map.put("birthday", birthday);
        map.put("age", age);
        map.put("sexCode", sexCode);

        return map;

    }
}
