/*
 * Page fragment that loads a URL into a CustomWebView with a transparent background; newInstance
 * passes the URL and title through arguments. Pressing the back view first steps back through the
 * web history, and only when there is none does it hand over to BasePageFragment.onBackClicked.
 * Load progress above 50 hides the progress view.
 */
package live.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.zalvatra.gamesdk.view.CustomWebView;

public class WebViewPageFragment extends BasePageFragment implements CustomWebView.OnProgressChangeListener{
    //webview activity not real activity:p
    private String title;
    private String url;
    public static String ARG_URL="data1";
    public static String ARG_TITLE="data2";
    private CustomWebView webView;
    public static WebViewPageFragment newInstance(String url,String title) {
        WebViewPageFragment fragment = new WebViewPageFragment();
        Bundle b=new Bundle();
        b.putString(ARG_URL,url);
        b.putString(ARG_TITLE,title);
        fragment.setArguments(b);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(ResourceUtils.getLayoutId(activity,"eyo_fragment_webview_detail"),container,false);
        title= getArguments().getString(ARG_TITLE);
        url=getArguments().getString(ARG_URL);
        setupView(v);
        setTitleText(title);
        initWebView();
        return v;
    }

    private void initWebView()
    {
        webView = (CustomWebView)findViewByName("eyo_webview");
        // Colour 0 is fully transparent, so whatever is behind the web view shows through.
        webView.setBackgroundColor(0);
        webView.setOnProgressChange(this);
        loadPageUrl();
    }
    /**
     * Loads the argument URL unchanged, unlike WebViewDialog2. Subclasses can override this to
     * change what is loaded.
     */
    protected void loadPageUrl()
    {
        webView.loadUrl(url);
    }
    @Override
    public void onBackClicked(boolean backButton) {
        if(webView.canGoBack())
        {
            webView.goBack();
        }
        else {
            super.onBackClicked(backButton);
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (newProgress > 50) {
            hideProgress();
        }else {
            showProgress();
        }
    }

    @Override
    public String getPageTag() {
        // Same tag as WebViewDialog2, so both register on CallbackBus under one key.
        return "WebViewFragment";
    }
}
