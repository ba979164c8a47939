/*
 * Hosts web pages in the app and lets page script reach native code through a JavaScript interface
 * named EYOAPI. Page script passes a JSON request to call(). The request is honoured only while
 * the host of the current page equals the host last loaded through loadUrl. It is then answered at
 * once when it names no method, or handed to CallbackDispatcher as a "request" event. Answers go
 * back through sendResponseToJs, which calls the page function _nativeCallJs with the callback id
 * and data. getPersonalInfo and updateLoginState share pendingResponse, so a request made before
 * login can be answered after login. Call setActivity before the view is attached, before
 * injectBridgeScript and before clearWebData, since all three use the activity.
 */
package live.eyo.app.ui.customview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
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

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.drararia.custom_library.callback.CallbackMethod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;

import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.eyo.app.webviewroute.Request;
import live.eyo.app.webviewroute.Response;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.LogUtils;
import live.game.R;
import live.game.DialogUtils;
import live.game.JsBridge;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class CustomWebView extends WebView {
    /**
     * Optional client that receives the navigation, page and error callbacks forwarded by the
     * WebViewClient set in initSettings; while it is null the defaults apply.
     */
    private WebViewClient delegate;
    private Activity activity;
    private JsBridge webViewBridge;
    /**
     * Name under which this view is registered with JsBridge while it is attached.
     */
    private final String bridgeName = "user";
    /**
     * Loaded by loadHomeUrl and set through setHomeUlr.
     */
    private String homeUrl = "";
    private boolean limitHeight;
    /**
     * Measured height of the grandparent view, refreshed on each onMeasure and used as the height
     * cap when limitHeight is set.
     */
    private int parentHeight = 0;
    private String bridgeScriptPath = "WebViewJSBridge.js";
    private boolean layerEnabled = true;
    // The bridge answers only while the page shown is on the host that the app itself loaded
    private String appHost;
    /**
     * Host of the page now starting or shown. It is volatile because the UI thread writes it and
     * SYInterface.call reads it on the WebView's JavaScript bridge thread.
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
        // Attribute index 0 is layerEnabled (default true) and index 1 is limitHeight (default
        // false). Both must be read before initSettings, which checks layerEnabled.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.webview);
        layerEnabled = typedArray.getBoolean(0, true);
        limitHeight = typedArray.getBoolean(1, false);
        typedArray.recycle();
        initSettings();
        // The same bridge instance serves the attach and detach hooks and the dispatch in call().
        webViewBridge = JsBridge.getInstance();
    }

    public void setDelegate(WebViewClient delegate) {
        this.delegate = delegate;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching hands the bridge this view and the activity, so setActivity should come first.
        // onDetachedFromWindow undoes each of these three registrations.
        webViewBridge.attach(this, activity);
        JsBridge.getInstance().putHandler(bridgeName, this);
        CallbackDispatcher.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        webViewBridge.detach();
        JsBridge.getInstance().removeHandler(bridgeName);
        CallbackDispatcher.getInstance().unregister(this);
    }

    private void initSettings() {
        // Remote debugging of page content is on only when the app is built debuggable.
        setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setHorizontalScrollBarEnabled(false);
        setHorizontalScrollbarOverlay(false);
        setVerticalScrollBarEnabled(false);
        setVerticalScrollbarOverlay(false);
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        // When layerEnabled is false the view keeps its default layer type.
        if (layerEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setLayerType(LAYER_TYPE_HARDWARE, null);
            } else {
                setLayerType(LAYER_TYPE_SOFTWARE, null);
            }
        }
        // Lets media on the page start without a user tap on API 17 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            this.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        // Downloads are not handled in the view; the URL goes to whatever app handles an
        // ACTION_VIEW intent for it.
        this.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
            }
        });

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        String ua = webSettings.getUserAgentString();
        // Appends a marker to the default user agent so pages and servers can tell that requests
        // come from this app.
        webSettings.setUserAgentString(ua + "; EyoAndroidApp");
        // Exposes SYInterface to page script as window.EYOAPI; only its @JavascriptInterface
        // methods can be called from script.
        addJavascriptInterface(new SYInterface(), "EYOAPI");
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false when there is no delegate lets the WebView load the URL itself.
                return delegate != null ? delegate.shouldOverrideUrlLoading(view, request) : false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return delegate != null ? delegate.shouldOverrideUrlLoading(view, url) : false;
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (delegate != null) delegate.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Recorded before the delegate runs, so the host check in call() follows each
                // navigation, including links that the page follows to another host.
                pageHost = Uri.parse(url).getHost();
                if (delegate != null) delegate.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (delegate != null) delegate.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // the default implementation cancels the load
                super.onReceivedSslError(view, handler, error);
            }

        });
        setWebChromeClient(new WebChromeClient());
    }

    public void reportError(WebView view, int errorCode, String description, String failingUrl) {

    }

    public class SYInterface {

        protected SYInterface() {
        }

        @JavascriptInterface
        public void call(final String str) {
            // parseJson returns null for an empty or null string, which ends the call here.
            final Request request = parseJson(str, Request.class);
            if (request == null || !TextUtils.equals(pageHost, appHost)) {
                // without a request there is no callback id to answer, and a page on another host gets none
                return;
            }
            // A request with no method name gets an empty Response carrying only its callback id.
            // It is posted to the UI thread because WebView methods must not run on the bridge
            // thread.
            if (TextUtils.isEmpty(request.methodName)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        sendResponseToJs(new Response(request.callbackId));
                    }
                });
            } else {
                // Any other request goes, with the bridge, to whatever is registered with
                // CallbackDispatcher for the "request" event.
                CallbackDispatcher.getInstance().invokeCallbacks("request", webViewBridge, true, request);
            }
        }


    }

    @Override
    public void loadUrl(String url) {
        // Script URLs run in the current page and leave both hosts unchanged. Any other URL makes
        // its host the one the bridge accepts: after loading a page on host A, pages on host A can
        // call the bridge until a page on host B starts.
        if (!url.startsWith("javascript:")) {
            appHost = pageHost = Uri.parse(url).getHost();
        }
        super.loadUrl(url);
    }

    public void injectBridgeScript() {
        // Reads the asset through the activity, so setActivity must have been called. A null or
        // empty script, as when the asset cannot be read, loads nothing.
        String script = readAssetText(activity, bridgeScriptPath);
        if (!TextUtils.isEmpty(script)) {
            loadUrl("javascript:" + script);
        }

    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reads the grandparent's measured height, so the view must sit at least two levels deep
        // inside ViewGroups.
        parentHeight = ((ViewGroup) getParent().getParent()).getMeasuredHeight();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        LogUtils.debug("webview:" + widthMeasureSpec + "," + getMeasuredHeight());
        // With limitHeight set, a measured height above the grandparent height is clamped:
        // grandparent 800px and content 1200px gives 800px, while content of 600px is kept.
        if (parentHeight > 0 && getMeasuredHeight() > parentHeight && limitHeight) {
            int heightSpec = MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY);
            setMeasuredDimension(widthMeasureSpec, heightSpec);//强制设置大小
        }
    }

    public void clearWebData() {
        // The true argument also removes cached files on disk, not only those in memory.
        clearCache(true);
        // CookieSyncManager.getInstance throws unless createInstance has run, so this line must
        // come before the sync call below.
        CookieSyncManager.createInstance(activity);
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    public void loadHomeUrl() {
        loadUrl(homeUrl);
    }

    public void sendResponseToJs(Response response) {
        // Builds an object of the form {callbackId, data}. The data comes from mapToJson, so
        // result entries with null values are dropped.
        JSONObject obj = new JSONObject();
        try {
            obj.put("callbackId", response.callbackId);
            obj.put("data", mapToJson(response.result));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String js = "javascript:_nativeCallJs(" + obj.toString() + ")";

        // Before KitKat the script runs through loadUrl, which leaves the bridge hosts unchanged
        // because of the javascript: prefix. Later versions use evaluateJavascript, and its return
        // value is only logged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            this.loadUrl(js);
        } else {
            this.evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    logValue(s);
                }

                public void logValue(String value) {
                    LogUtils.error("onReceiveValue" + value);
                }
            });
        }
    }

    public JSONObject mapToJson(Map<String, Object> mapparam) {
        //使用Map.Entry和Iterator进行遍历
        JSONObject json = new JSONObject();
        // A null map gives an empty object. An entry that JSONObject rejects is logged and skipped
        // without stopping the rest.
        if (mapparam != null) {
            Iterator<Map.Entry<String, Object>> it = mapparam.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                if (entry.getValue() == null) continue;
                String key = entry.getKey();
                Object value = entry.getValue();
                try {
                    json.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return json;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setHomeUlr(String url) {
        this.homeUrl = url;
    }

    /**
     * Empty or null input returns null without calling fastjson.
     */
    public final static <T> T parseJson(String json, Class<T> clazz) {
        return TextUtils.isEmpty(json) ? null : JSON.parseObject(json, clazz);
    }

    /**
     * Answers a page request for the logged-in user from the UserInfo cached in DataCache. With no
     * cached user it shows a login prompt. When the listener receives 0, it opens LoginActivity
     * and parks the response in pendingResponse for updateLoginState to answer. Any other choice
     * leaves the request unanswered.
     */
    @CallbackMethod(id = "getPersonalInfo")
    private void getPersonalInfo(Request request, Response response) {
        UserInfo userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
        if (userInfo != null) {
            sendUserInfo(response, userInfo);
        } else {
            DialogUtils.createDefaultDialog(activity, "需要登录才能操作哦", false, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (i == 0) {
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                        pendingResponse = response;
                    }
                }
            }).show();

        }
    }

    /**
     * Request waiting for login; getPersonalInfo sets it, and sendUserInfo sends and clears it.
     * Only one is held, so a second waiting request replaces the first.
     */
    private Response pendingResponse = null;

    /**
     * Answers the parked request only if a user is now cached; otherwise the request stays parked.
     */
    @CallbackMethod(id = "updateLoginState")
    private void updateLoginState(Object... data) {
        UserInfo userInfo = (UserInfo) DataCache.getInstance().get("UserInfo");
        if (userInfo != null && pendingResponse != null) {
            sendUserInfo(pendingResponse, userInfo);
        }
    }

    /**
     * Packs the user fields, the cached token and HeaderUUID into userInfo, sets code 0 and
     * returns the response; token and HeaderUUID are empty when DataCache has no instance.
     * pendingResponse is cleared only after the response is returned, so a JSONException leaves it
     * as it was.
     */
    private void sendUserInfo(Response response, UserInfo userInfo) {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", userInfo.uid);
            json.put("usericon", userInfo.usericon);
            json.put("token", DataCache.getInstance() == null ? "" : (String) DataCache.getInstance().get("token"));
            json.put("phone", userInfo.phone);
            json.put("userName", userInfo.uName);
            json.put("uuid", DataCache.getInstance() == null ? "" : (String) DataCache.getInstance().get("HeaderUUID"));
            json.put("nickName", userInfo.nickname);
            response.putResult("userInfo", json);
            response.putResult("code", 0);
            response.returnResponse();
            pendingResponse = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a text asset line by line, drops lines whose first non-blank characters are //, and
     * joins the rest without line breaks. Dropping them matters because, once the lines are
     * joined, a line comment would hide all the script after it. Returns null if the asset cannot
     * be opened or read.
     */
    public static String readAssetText(Context context, String filename) {
        InputStream in = null;
        try {
            in = context.getAssets().open(filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder buffer = new StringBuilder();
            String line;
            do {
                line = reader.readLine();
                if (line != null && !line.matches("^\\s*\\/\\/.*")) buffer.append(line);
            } while (line != null);
            reader.close();
            in.close();
            return buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the stream when reading failed before the close above.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return null;
    }
}
