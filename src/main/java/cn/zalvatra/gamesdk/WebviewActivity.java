package cn.zalvatra.gamesdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import cn.zalvatra.gamesdk.home.model.WxPayModel;
import live.game.CallbackBus;
import live.game.PayController2;
import live.game.PublicCacheManager;

/**
 * The SDK's WeChat H5 payment page: loads the pay page of the WxPayModel kept under "payUrl" (its
 * mwwebUrl, sent with its referer) and hands the weixin:// link over to WeChat. Coming back from
 * WeChat reports CODE_H5_RETURN to PayController2 ("wxh5Result"), which then asks the server for
 * the order state; leaving without that reports a cancel.
 */
public class WebviewActivity extends Activity {

    private WebView webView;
    private boolean wechatOpened;
    private boolean reported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PublicCacheManager cache = PublicCacheManager.getInstanceIfCreated();
        WxPayModel model = cache != null ? cache.<WxPayModel>get("payUrl") : null;
        if (model == null || TextUtils.isEmpty(model.mwwebUrl)) {
            Toast.makeText(this, "支付信息已失效", Toast.LENGTH_SHORT).show();
            report(PayController2.CODE_FAILED);
            finish();
            return;
        }
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("weixin://")) {
                    openWechat(url);
                    return true;
                }
                return false;
            }
        });
        Map<String, String> headers = new HashMap<>();
        if (!TextUtils.isEmpty(model.referer)) {
            headers.put("Referer", model.referer);
        }
        webView.loadUrl(model.mwwebUrl, headers);
    }

    private void openWechat(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            wechatOpened = true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "没有安装微信", Toast.LENGTH_SHORT).show();
            report(PayController2.CODE_NOT_INSTALLED);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wechatOpened) {
            report(PayController2.CODE_H5_RETURN);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        report(PayController2.CODE_CANCELLED);
        super.onBackPressed();
    }

    private void report(int code) {
        if (!reported) {
            reported = true;
            CallbackBus.getInstance().invokeCallbackTo("wxh5Result", PayController2.TAG, true, code);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        report(PayController2.CODE_CANCELLED);
        if (webView != null) {
            webView.destroy();
        }
    }
}
