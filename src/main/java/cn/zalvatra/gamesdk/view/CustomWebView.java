/*
 * Shows the game's web pages in a WebView set up for JavaScript, DOM storage and file access, and
 * bridges page script to native code. Page calls come in through the EYOAPI object's call method
 * and are parsed into a Request, which is either answered at once or handed to CallbackBus.
 * Answers go back through callJs, which calls the page's _nativeCallJs function. loadUrl records
 * the host the app loaded and onPageStarted records the host being shown, and the bridge answers
 * only while the two match. setActivity must run before the view is attached to a window and
 * before injectBridgeScript, because both use the stored activity.
 */
package cn.zalvatra.gamesdk.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.zalvatra.gamesdk.callback.CallbackMethad;
import cn.zalvatra.gamesdk.home.model.UserInfo;
import cn.zalvatra.gamesdk.webviewroute.Request;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import live.game.CallbackBus;
import live.game.PublicCacheManager;
import live.game.LogUtils;
import live.game.JsCallbackResult;
import live.game.JsBridge2;
import live.game.JsonUtils;
import live.game.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomWebView extends WebView {
    public interface OnProgressChangeListener {
        void onProgressChanged(WebView webView, int newProgress);
    }
    /**
     * Tag under which this view registers itself with the JsBridge2 singleton while it is
     * attached.
     */
    private final String userTag="user";
    /**
     * Optional client that receives the forwarded navigation, page and error events; when it is
     * null the WebView's default handling applies.
     */
    private WebViewClient delegateClient;
    private OnProgressChangeListener progressListener;
    private String homeUrl = "";
    private int measuredParentHeight = 0;
    private Activity activity;
    private boolean layerEnabled = true;
    private JsBridge2 webViewManager;
    /**
     * Name of the asset file that injectBridgeScript reads.
     */
    private String bridgeScript ="eyo_js_bridge.js";
    // The bridge answers only while the page shown is on the host that the app itself loaded
    private String appHost;
    /**
     * Written on the UI thread in onPageStarted and loadUrl, and read on the JavaScript bridge
     * thread in SYInterface.call, hence volatile.
     */
    private volatile String pageHost;

    public CustomWebView(Context context) {
        this(context, null);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        webViewManager = JsBridge2.getInstance();
    }
    /**
     * Holds at most one getUserInfo callback that is waiting for a login; a newer request made
     * before login replaces it, and sendUserInfo clears it.
     */
    private JsCallbackResult pendingCallback=null;

    public void setDelegate(WebViewClient client) {
        this.delegateClient = client;
    }

    public void setOnProgressChange(OnProgressChangeListener listener) {
        this.progressListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Uses the activity stored by setActivity, so that setter must run before the view is
        // attached.
        webViewManager.attach(this, activity);
        JsBridge2.getInstance().registerHandler(userTag,this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        webViewManager.detach();
        JsBridge2.getInstance().unregisterHandler(userTag);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    private void init() {
        // Remote debugging of page content follows the app's debuggable flag, so it is on only in
        // debuggable builds.
        setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        setHorizontalScrollBarEnabled(false);// 水平
        setHorizontalScrollbarOverlay(false);
        setVerticalScrollBarEnabled(false); // 垂直
        setVerticalScrollbarOverlay(false);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);// 可用JS
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSupportZoom(true);// 支持缩放
        settings.setBuiltInZoomControls(false);// 设置不显示缩放按钮
        // layerEnabled is already true here because field initializers run before the constructor
        // body calls init; KitKat and later get a hardware layer, older versions a software one.
        if (layerEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
        // Lets media start without a tap; the setter exists from API 17 on, hence the version
        // check.
        if (Build.VERSION.SDK_INT > 16) {
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        // The view does not handle downloads itself: it hands the URL to whichever app accepts an
        // ACTION_VIEW intent for it.
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
            }
        });
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setLoadWithOverviewMode(true);
        // 设置useragent
        settings.setUserAgentString(settings.getUserAgentString() + "; EyoAndroidApp");
        // Exposes SYInterface to page script as window.EYOAPI, and its call method is the way in
        // for page requests.
        this.addJavascriptInterface(new SYInterface(), "EYOAPI");
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                // With no delegate, returning false lets the WebView load the URL itself.
                if (delegateClient != null)
                    return delegateClient.shouldOverrideUrlLoading(webView, webResourceRequest);
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                if (delegateClient != null)
                    return delegateClient.shouldOverrideUrlLoading(webView, s);
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                return super.shouldInterceptRequest(webView, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                return super.shouldInterceptRequest(webView, url);
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                if (delegateClient != null)
                    delegateClient.onPageFinished(webView, s);
                // Sends a final 100 to the progress listener when loading ends, on top of the
                // chrome client's updates.
                if (progressListener != null) {
                    progressListener.onProgressChanged(webView, 100);
                }
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
                // Records the host of each navigation as it starts, before the delegate hears of
                // it; SYInterface.call compares this host with appHost.
                pageHost = Uri.parse(s).getHost();
                if (delegateClient != null)
                    delegateClient.onPageStarted(webView, s, bitmap);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                if (delegateClient != null)
                    delegateClient.onReceivedError(webView, errorCode, description, failingUrl);
                // A failed load also reports 100, so the listener sees loading end on errors too.
                if (progressListener != null) {
                    progressListener.onProgressChanged(webView, 100);
                }
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                // 证书错误时不继续加载
                handler.cancel();
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (progressListener != null) {
                    progressListener.onProgressChanged(view, newProgress);
                }
            }
        });
    }

    @Override
    public void loadUrl(String url) {
        // javascript: URLs run script in the current page, so they leave both hosts unchanged; any
        // other URL resets appHost and pageHost to its own host.
        if (!url.startsWith("javascript:")) {
            appHost = pageHost = Uri.parse(url).getHost();
        }
        super.loadUrl(url);
    }

    public void injectBridgeScript() {
        // Needs setActivity first; a missing or unreadable asset gives null or an empty string,
        // and then nothing is injected.
        String script=readAssetText(activity,bridgeScript);
        if(!TextUtils.isEmpty(script)){
            // Runs through loadUrl with a javascript: prefix, so the injection does not reset the
            // recorded hosts.
            loadUrl("javascript:"+script);
        }
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Expects the view's grandparent to be a ViewGroup, and stores that grandparent's measured
        // height after each measure pass.
        ViewGroup viewGroup= (ViewGroup) getParent().getParent();
        measuredParentHeight =viewGroup.getMeasuredHeight();
        LogUtils.info("webview:"+widthMeasureSpec+","+heightMeasureSpec);
    }

    public void clearWebData() {
        clearCache(true);
        // createInstance has to be called before CookieSyncManager.getInstance can be used for the
        // sync below.
        CookieSyncManager.createInstance(activity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    public void loadHomeUrl() {
        loadUrl(homeUrl);
    }

    public void callJs(JsCallbackResult callbackResult) {
        // Builds the argument {callbackId, data}, where data is the callback's params serialized
        // by HttpRequest.toJson; a JSONException is only logged, and the call still goes out with
        // whatever was already put.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("callbackId", callbackResult.callbackId);
            jsonObject.put("data", HttpRequest.toJson(callbackResult.params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String call = "javascript:_nativeCallJs(" + jsonObject.toString() + ")";
        // evaluateJavascript does not exist before API 19, so there the call runs as a javascript:
        // URL; on newer versions the returned value is only logged.
        if (Build.VERSION.SDK_INT < 19) {
            loadUrl(call);
        } else {
            evaluateJavascript(call, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    logResult(value);
                }

                public void logResult(String value) {
                    LogUtils.error("onReceiveValue" + value);
                }
            });
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setHomeUlr(String url) {
        homeUrl = url;
    }

    /**
     * Reads a text asset line by line, drops lines whose first non-blank characters are //, and
     * joins the rest with no line breaks, so the script must still be valid when run as one line.
     * Returns null if the asset cannot be opened or read; the finally block closes the stream
     * again on either path.
     */
    public static String readAssetText(Context context, String fileName) {
        InputStream inputStream = null;
        String text = null;
        try {
            inputStream = context.getAssets().open(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            do {
                line = reader.readLine();
                // 跳过注释行
                if (line != null && !line.matches("^\\s*\\/\\/.*")) {
                    stringBuilder.append(line);
                }
            } while (line != null);
            reader.close();
            inputStream.close();
            text = stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return text;
    }

    /**
     * Object exposed to page script; its annotated method runs on a WebView background thread, not
     * on the UI thread.
     */
    public class SYInterface {
        protected SYInterface() {
        }

        @JavascriptInterface
        public void call(String data) {
            final Request request = JsonUtils.fromJson(data, Request.class);
            // A call that fails to parse, or that arrives while the page's host differs from the
            // host the app loaded, is dropped and the page gets no answer.
            if (request == null || !TextUtils.equals(pageHost, appHost)) {
                return;
            }
            // A request without a method name gets an empty callback as its answer; that answer is
            // posted because WebView methods such as evaluateJavascript must run on the UI thread.
            if (TextUtils.isEmpty(request.methodName)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callJs(new JsCallbackResult(request.callbackId));
                    }
                });
            } else {
                // A request with a method name is handed to CallbackBus with the event name
                // "request" and the bridge name JsBridge2.JS_BRIDGE_NAME.
                CallbackBus.getInstance().invokeCallbackTo("request", JsBridge2.JS_BRIDGE_NAME, true, request);
            }
        }
    }

    //H5获取用户登录状态
    @CallbackMethad(id = "getUserInfo")
    private void jsGetUserInfo(final Request request, JsCallbackResult callbackResult) {
        // If a user is cached, the page is answered at once; if not, the callback waits in
        // pendingCallback until jsUpdateLoginState finds a user.
        UserInfo userInfo = (UserInfo) PublicCacheManager.getInstance().get("UserHistory");
        if (userInfo != null) {
            sendUserInfo(callbackResult, userInfo);
        } else {
            pendingCallback = callbackResult;
        }
    }

    @CallbackMethad(id = "updateLoginState")
    private void jsUpdateLoginState(Object... args) {
        // Does nothing unless a getUserInfo call is waiting and the cache now holds the user; args
        // are ignored.
        UserInfo userInfo = (UserInfo) PublicCacheManager.getInstance().get("UserHistory");
        if (userInfo != null && pendingCallback != null) {
            sendUserInfo(pendingCallback, userInfo);
        }
    }

    private void sendUserInfo(JsCallbackResult callbackResult, UserInfo userInfo) {
        JSONObject object = new JSONObject();
        try {
            object.put("uid", userInfo.uid);
            object.put("usericon", userInfo.usericon);
            // token and uuid come from their own cache keys, and each falls back to an empty
            // string only when the cache manager instance is null.
            object.put("token", PublicCacheManager.getInstance() == null ? "" : (String) PublicCacheManager.getInstance().get("token"));
            object.put("phone", userInfo.phone);
            object.put("userName", userInfo.uName);
            object.put("uuid", PublicCacheManager.getInstance() == null ? "" : (String) PublicCacheManager.getInstance().get("HeaderUUID"));
            object.put("nickName", userInfo.nickname);
            callbackResult.putParam("userInfo", object);
            // code 0 tells the page the request succeeded.
            callbackResult.putParam("code", 0);
            callbackResult.send();
            // Cleared only after a successful send, so a JSONException leaves the pending callback
            // in place for a later updateLoginState.
            pendingCallback = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onLoadError(WebView view, int code, String desc, String failUrl) {

    }
}
