/*
 * Dialog page that shows a web page in a CustomWebView; newInstance passes the URL and title
 * through fragment arguments. onCreateView inflates the layout, runs BaseDialog.setupView, and
 * loads the URL once buildUrl has appended a token and a sign query. The back key first walks back
 * through the web history and closes the dialog only when there is none. Load progress toggles the
 * shared progress view.
 */
package live.game;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.zalvatra.gamesdk.home.model.GameInfo;
import cn.zalvatra.gamesdk.view.CustomWebView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class WebViewDialog2 extends BaseDialog implements CustomWebView.OnProgressChangeListener {
    //webview activity not real activity:p
    private String title;
    private String url;
    public static String ARG_URL = "data1";
    public static String ARG_TITLE = "data2";
    private CustomWebView webView;


    /**
     * Use this factory rather than the constructor, because onCreateView reads both values from
     * the arguments bundle.
     */
    public static WebViewDialog2 newInstance(String url, String title) {
        WebViewDialog2 fragment = new WebViewDialog2();
        Bundle b = new Bundle();
        b.putString(ARG_URL, url);
        b.putString(ARG_TITLE, title);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceUtils.getLayoutId(activity, "eyo_dialog_webview_detail"), container, false);
        title = getArguments().getString(ARG_TITLE);
        url = getArguments().getString(ARG_URL);
        // setupView must run before setTitleText and initWebView, which find their views through
        // rootView.
        setupView(v);
        setTitleText(title);
        initWebView();
        return v;
    }

    private void initWebView() {
        webView = (CustomWebView) findViewByName("eyo_webview");
        webView.setOnProgressChange(this);

        // The URL is first passed through HttpRequest.resolveUrl and then extended by buildUrl.
        webView.loadUrl(buildUrl(HttpRequest.resolveUrl(url)));

    }

    @Override
    public boolean handleBackPress() {
        if (webView.canGoBack()) {
            webView.goBack();
            // Returning true after goBack keeps the dialog open while the page still has history.
            return true;
        }
        dismiss();
        return super.handleBackPress();
    }

    /**
     * A fresh key is generated on each call. sign is that key encrypted with the RSA public key
     * from ApiConfig, then Base64- and URL-encoded. token is the parameter map encrypted with the
     * same key by HttpRequest.encryptParams. If any step of building the sign throws, sign becomes
     * an empty string.
     */
    private String buildUrl(String url) {
        byte[] aes = new byte[0];
        String token = "";
        try {
            aes = TripleDesUtils.generateDesKey();
            byte[] encoded = RsaUtils.encryptWithPublicKey(aes, ApiConfig.getSecretKey());
            token = Base64Codec.encode(encoded);
            token = URLEncoder.encode(token, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            token = "";
        }
        String sign=token;
        String accessToken= (String) PublicCacheManager.getInstanceIfCreated().get("token");
        String uuid=(String)PublicCacheManager.getInstanceIfCreated().get("HeaderUUID");
        GameInfo gameInfo=(GameInfo)PublicCacheManager.getInstanceIfCreated().get("gameInfo");
        Map<String,Object> param=new HashMap<String, Object>();
        // uuid is put even when it is null; the access token is added only when non-empty, and
        // appKey only when game info is cached.
        param.put("uuid",uuid);
        if(!TextUtils.isEmpty(accessToken)){
            param.put("token", accessToken);
        }
        if(gameInfo != null){
            param.put("appKey",gameInfo.appKey);
        }
        param.put("apiVer",5);
        param.put("gamePlatform","android");
        // the access token is left out of the log
        Map<String,Object> logParams=new HashMap<String, Object>(param);
        logParams.remove("token");
        LogUtils.error("headerParams"+logParams.toString());
       token= HttpRequest.encryptParams(param,aes);
        // Uses & when the URL already has a query and ? otherwise; for example, "a?x=1" becomes
        // "a?x=1&token=…&sign=…".
        if (url.contains("?")) {
            url += "&token=" + token +"&sign="+sign;
        } else {
            url += "?token=" + token+"&sign="+sign;
        }

        return url;
    }


    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The threshold of 50 hides the progress view halfway through loading rather than at 100.
        if (newProgress > 50) {
            hideProgress();
        } else {
            showProgress();
        }
    }

    @Override
    public String getPageTag() {
        return "WebViewFragment";
    }
}
