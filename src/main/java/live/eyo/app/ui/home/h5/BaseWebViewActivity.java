package live.eyo.app.ui.home.h5;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.customview.CustomWebView;
import live.game.R;

/**
 * A screen that shows one web page (the intent's "url", titled by its "title") in the app's
 * CustomWebView, so the page can call the app through the JS bridge. The subclass's layout holds
 * the shared title bar, the state view and a CustomWebView with the id web_view. The page loads
 * when the subclass calls loadPage(); a failed load shows the error view, whose action reloads.
 */
public abstract class BaseWebViewActivity extends BaseActivity {

    protected CustomWebView webView;
    protected String url;
    private boolean loadFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        showMessage(title == null ? "" : title, 1);
        setupUi();
        webView = (CustomWebView) findViewById(R.id.web_view);
        webView.setActivity(this);
        webView.setDelegate(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                loadFailed = false;
                setLoadingState(false);
                setLoading(true);
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                setLoading(false);
                if (!loadFailed) {
                    webView.injectBridgeScript();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadFailed = true;
                setLoading(false);
                showProgress("页面加载失败");
            }
        });
    }

    /**
     * Loads the page given in the intent into the web view.
     */
    protected void loadPage() {
        if (TextUtils.isEmpty(url)) {
            showProgress("页面地址为空");
            return;
        }
        webView.setHomeUlr(url);
        webView.loadHomeUrl();
    }

    /**
     * The error view's action: load the page again.
     */
    @Override
    public void onNavClick() {
        loadPage();
    }

    /**
     * Back goes back in the page's history first.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
    }
}
