/*
 * Adapts Retrofit callbacks into two abstract outcomes: onSuccess for a body whose reCode is 200,
 * and onError(code, message) for everything else. Transport failures are sorted by exception type
 * into the codes declared below, and the offline check in reportError can replace that code. Every
 * response first refreshes the cached token from its header and then branches on the body's
 * reCode. For 401 and 402, the call is parked in RetrofitClient, and then either an automatic
 * login with cached credentials starts or a login-expired handler is posted to the main thread.
 */
package live.game;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.ParseException;

import live.eyo.app.App;
import live.eyo.app.network.TokenException;
import live.eyo.app.ui.home.usercenter.model.UserInfo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * T must be BaseModel or a subclass, because onResponse casts the body to BaseModel; any other
 * type ends in onError with CODE_UNKNOWN_ERROR.
 */
public abstract class BaseCallback<T> implements Callback<T> {

    /**
     * API响应码定义
     */


    /**
     * 成功
     */
    public static final int CODE_OK = 200;

    /**
     * 错误 MSG取详情
     */
    /**
     * 网络未连接
     */
    public static final int CODE_NETWORK_UNAVAILABLE = 10000;
    /**
     * 解析错误 或者 token错误
     */
    public static final int CODE_PARSE_OR_TOKEN_ERROR = 1008;
    /**
     * HTTP ERROR  可能是断网 或者代理问题
     */
    public static final int CODE_HTTP_ERROR = 1007;
    /**
     * 连接错误 可能是断网 或者代理问题
     */
    public static final int CODE_CONNECT_ERROR = 1006;

    /**
     * 连接超时
     */
    public static final int CODE_TIMEOUT = 1005;
    /**
     * 未知错误
     */
    public static final int CODE_UNKNOWN_ERROR = 20000;


    /**
     * 401表示没有授权,需要填充授权信息
     * 402表示时间戳过期
     */

    /**
     * /401
     * /未登录
     */
    public static final int CODE_UNAUTHORIZED = 401;
    /**
     * /402
     * /登录状态过期
     */
    public static final int CODE_TOKEN_EXPIRED = 402;

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        if (t instanceof HttpException) {//HTTP ERROR  可能是断网 或者代理问题
            reportError(CODE_HTTP_ERROR, "HTTP错误");
        } else if (t instanceof ConnectException || t instanceof UnknownHostException) {
            reportError(CODE_CONNECT_ERROR, "连接错误");
        } else if (t instanceof InterruptedIOException) {
            // InterruptedIOException includes SocketTimeoutException, so connect and read timeouts
            // both land in CODE_TIMEOUT.
            reportError(CODE_TIMEOUT, "连接超时");
        } else if (t instanceof JSONException || t instanceof org.json.JSONException || t instanceof ParseException) {//解析错误
            reportError(CODE_PARSE_OR_TOKEN_ERROR, "解析错误");
            t.printStackTrace();
        } else if (t instanceof TokenException) {
            // Clears the cached token and user info under the same keys that onResponse writes and
            // reads, before reporting the error.
            DataCache.getInstance().remove("token");
            DataCache.getInstance().remove("UserInfo");
            reportError(CODE_PARSE_OR_TOKEN_ERROR, "token错误");
            t.printStackTrace();
        } else {
            // Unlike the other branches, this skips reportError, so there is no offline
            // substitution: any other throwable reaches onError as 20000 even with the network
            // down.
            onError(CODE_UNKNOWN_ERROR, "未知错误");
        }
    }

    /**
     * 构建错误BASEMODEL
     *
     * @param errorCode
     * @param errorMsg
     */
    private void reportError(int errorCode, String errorMsg) {
        // Example: a ConnectException while offline gives reportError(1006, ...), which becomes
        // onError(10000, network unavailable); while online it stays onError(1006, connection
        // error).
        BaseModel baseModel = new BaseModel(errorCode, errorMsg);
        if (!NetworkUtils.isNetworkAvailable(App.getAppContext())) {//没有可用的网络
            baseModel.setReCode(CODE_NETWORK_UNAVAILABLE);
            baseModel.setReMsg("网络不可用，请检查网络连接！");
        }
        onError(baseModel.getReCode(), baseModel.getReMsg());
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        try {
            // Read on every response, including 401/402; a missing or empty header leaves the
            // previously cached token in place.
            String token = response.headers().get("token");
            if (!TextUtils.isEmpty(token)) {
                DataCache.getInstance().put("token", token);
            }
            // Retrofit gives a null body for non-2xx statuses, so such responses throw here and
            // end in the catch as CODE_UNKNOWN_ERROR with the exception text.
            BaseModel baseModel = (BaseModel) response.body();
            switch (baseModel.getReCode()) {
                case CODE_OK:
                    onSuccess(response.body());
                    break;
                case CODE_UNAUTHORIZED:
                case CODE_TOKEN_EXPIRED:
                    // Queued before the login decision, so the original call and this callback are
                    // kept in both branches; neither onSuccess nor onError runs for this response.
                    RetrofitClient.getInstance().addPendingCall(new CallbackHolder(call, BaseCallback.this));
                    UserApiClient userApiClient = UserApiClient.getInstance(null);
                    UserInfo userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
                    // Auto-login runs only after at most 2 failed logins, with cached user info,
                    // and no login already running. Otherwise expiry is handled on the main thread.
                    if (userApiClient.getPendingCount() <= 2 && userInfo != null) {
                        // Avoids starting a second login while one is running; the call has
                        // already been queued above.
                        if (!UserApiClient.getInstance(null).getLoggingIn()) {
                            UserApiClient.getInstance(null).login("", userInfo.uName, userInfo.getPwd(), "", "");
                        }
                    } else {
                        // Posted through CallbackDispatcher so handleLoginExpired runs on the main
                        // thread, whatever thread delivered this response.
                        CallbackDispatcher.getInstance().postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                RetrofitClient.getInstance().handleLoginExpired();
                            }
                        });

                    }
                    break;
                default:
                    // Server codes pass straight through; for example, reCode 500 becomes
                    // onError(500, reMsg).
                    onError(baseModel.getReCode(), baseModel.getReMsg());
                    break;

            }
        } catch (Exception e) {
            // The try also covers subclass code, so an exception thrown inside onSuccess is turned
            // into onError(20000, ...) as well.
            onError(CODE_UNKNOWN_ERROR, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 请求成功
     *
     * @param response 响应的数据
     */

    public abstract void onSuccess(T response);

    /**
     * 服务异常
     *
     * @param errCode   错误码
     * @param errorMsg 错误信息
     */
    public abstract void onError(int errCode, String errorMsg);

}
