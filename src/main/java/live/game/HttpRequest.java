package live.game;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import cn.zalvatra.gamesdk.home.model.GameInfo;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's HTTP request: a form POST over OkHttp. The reply envelope {reCode, reMsg, data, sign}
 * is opened with ApiResponse.parseResponse; reCode 200 goes to ResponseCallback.onSuccess, any
 * other code to onFailure, both on the main thread.
 * <p>
 * Every request carries the SDK header parameters (uuid, token, appKey, apiVer, gamePlatform),
 * 3DES-encrypted with a fresh key into the header "token", the key RSA-encrypted with the server's
 * public key into the header "sign": the same pair WebViewDialog2 appends to its page URLs. A
 * "token" header in a reply is kept in PublicCacheManager under "token".
 * <p>
 * The SDK's hosts (https://api.gamesdk.example, https://api.paysdk.example,
 * https://api.platform.example) stand for the setting sdk.baseUrl: URLs and string tags are
 * rewritten to it, so a cancel names a request by the same tag whichever of them it uses.
 */
public class HttpRequest {

    /** 连接超时 */
    public static final int CODE_TIMEOUT = 1005;
    /** 连接错误 */
    public static final int CODE_CONNECT_ERROR = 1006;
    /** HTTP 错误 */
    public static final int CODE_HTTP_ERROR = 1007;

    private static final String[] SDK_HOSTS = {
            "https://api.gamesdk.example", "https://api.paysdk.example", "https://api.platform.example"};

    private static OkHttpClient client;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String url;
    private final Object tag;
    private final Map<String, Object> params;

    private HttpRequest(RequestBuilder builder) {
        this.url = resolveUrl(builder.url);
        this.tag = builder.tag instanceof String ? resolveUrl((String) builder.tag) : builder.tag;
        this.params = builder.params;
    }

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * Puts a URL on one of the SDK's hosts onto the host of the setting sdk.baseUrl; any other
     * URL stays as it is.
     */
    public static String resolveUrl(String url) {
        if (url == null) {
            return null;
        }
        String base = ApiConfig.getSdkBaseUrl();
        for (String host : SDK_HOSTS) {
            if (url.equals(host) || url.startsWith(host + "/")) {
                return base + url.substring(host.length());
            }
        }
        return url;
    }

    public void enqueue(ResponseCallback callback) {
        enqueue(callback, null);
    }

    /**
     * Sends the request; the reply's data is parsed into dataType (ApiResponse.parsedData).
     */
    public void enqueue(final ResponseCallback callback, final Class dataType) {
        Request request;
        try {
            request = buildRequest();
        } catch (Exception e) {
            deliverFailure(callback, CODE_HTTP_ERROR, "HTTP错误");
            return;
        }
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A request cancelled by tag reports nothing.
                if (call.isCanceled()) {
                    return;
                }
                if (e instanceof ConnectException || e instanceof UnknownHostException) {
                    deliverFailure(callback, CODE_CONNECT_ERROR, "连接错误");
                } else if (e instanceof InterruptedIOException) {
                    deliverFailure(callback, CODE_TIMEOUT, "连接超时");
                } else {
                    deliverFailure(callback, CODE_HTTP_ERROR, "HTTP错误");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String token = response.header("token");
                    PublicCacheManager cache = PublicCacheManager.getInstanceIfCreated();
                    if (!TextUtils.isEmpty(token) && cache != null) {
                        cache.put("token", token);
                    }
                    if (!response.isSuccessful()) {
                        deliverFailure(callback, response.code(), "HTTP错误");
                        return;
                    }
                    final ApiResponse apiResponse = new ApiResponse();
                    apiResponse.parseResponse(response.body().string(), dataType);
                    // A list reply (the gifts) comes as a JSON array: a List of dataType.
                    if (apiResponse.parsedData == null && dataType != null && apiResponse.data.trim().startsWith("[")) {
                        try {
                            apiResponse.parsedData = JSON.parseArray(apiResponse.data, dataType);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (call.isCanceled()) {
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (apiResponse.resultCode == 200) {
                                callback.onSuccess(apiResponse.resultCode, apiResponse);
                            } else {
                                callback.onFailure(apiResponse.resultCode, apiResponse.message);
                            }
                        }
                    });
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * The same as enqueue: the request is sent asynchronously and answered on the main thread.
     */
    public void execute(ResponseCallback callback) {
        enqueue(callback, null);
    }

    public void execute(ResponseCallback callback, Class dataType) {
        enqueue(callback, dataType);
    }

    private static void deliverFailure(final ResponseCallback callback, final int code, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(code, message);
            }
        });
    }

    private Request buildRequest() throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                form.add(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        byte[] desKey = TripleDesUtils.generateDesKey();
        String sign;
        try {
            sign = URLEncoder.encode(Base64Codec.encode(RsaUtils.encryptWithPublicKey(desKey, ApiConfig.getSecretKey())), "utf-8");
        } catch (Exception e) {
            // As in WebViewDialog2: without the server's key the sign goes out empty.
            e.printStackTrace();
            sign = "";
        }
        return new Request.Builder()
                .url(url)
                .tag(tag)
                .header("token", encryptParams(headerParams(), desKey))
                .header("sign", sign)
                .post(form.build())
                .build();
    }

    /**
     * uuid, the login token when there is one, the game's appKey once init has run, apiVer and
     * gamePlatform.
     */
    private static Map<String, Object> headerParams() {
        Map<String, Object> header = new HashMap<String, Object>();
        PublicCacheManager cache = PublicCacheManager.getInstanceIfCreated();
        if (cache != null) {
            header.put("uuid", cache.get("HeaderUUID"));
            String token = cache.get("token");
            if (!TextUtils.isEmpty(token)) {
                header.put("token", token);
            }
            GameInfo gameInfo = cache.get("gameInfo");
            if (gameInfo != null) {
                header.put("appKey", gameInfo.appKey);
            }
        }
        header.put("apiVer", 5);
        header.put("gamePlatform", "android");
        return header;
    }

    /**
     * The parameters as JSON, 3DES-encrypted with desKey, Base64- and URL-encoded, ready to be put
     * into a URL or a header. Empty if encryption fails.
     */
    public static String encryptParams(Map<String, Object> params, byte[] desKey) {
        try {
            byte[] encrypted = TripleDesUtils.encrypt3Des(toJson(params).getBytes("utf-8"), desKey);
            return URLEncoder.encode(Base64Codec.encode(encrypted), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * JSON text of a map, a collection or a model. Maps and collections go through org.json, so
     * org.json values inside them stay JSON.
     */
    public static String toJson(Object object) {
        if (object instanceof Map) {
            return new JSONObject((Map) object).toString();
        }
        if (object instanceof Collection) {
            return new JSONArray((Collection) object).toString();
        }
        return JSON.toJSONString(object);
    }

    /**
     * Cancels the queued and running requests with this tag (a string tag is compared after the
     * host rewrite).
     */
    public static void cancel(Object tag) {
        Object resolved = tag instanceof String ? resolveUrl((String) tag) : tag;
        if (resolved == null) {
            return;
        }
        OkHttpClient okHttpClient = getClient();
        for (Call call : okHttpClient.dispatcher().queuedCalls()) {
            if (resolved.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : okHttpClient.dispatcher().runningCalls()) {
            if (resolved.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * Builds an SDK request: post().url(u).tag(t).param(k, v)…build(). param and addParam are the
     * same; a later value replaces an earlier one of the same key.
     */
    public static class RequestBuilder {
        private String url;
        private Object tag;
        private final Map<String, Object> params = new LinkedHashMap<String, Object>();

        public RequestBuilder post() {
            return this;
        }

        public RequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder tag(Object tag) {
            this.tag = tag;
            return this;
        }

        public RequestBuilder param(String key, Object value) {
            params.put(key, value);
            return this;
        }

        public RequestBuilder addParam(String key, Object value) {
            return param(key, value);
        }

        public Map<String, Object> getParams() {
            return params;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
