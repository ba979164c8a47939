package live.eyo.app.ui.home.pay;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.HashMap;
import java.util.Map;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.pay.model.WxPayModel;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.PayController;
import live.game.R;

/**
 * WeChat H5 payment: loads the order's pay page (the WxPayModel in DataCache under "payUrl",
 * its mwwebUrl with its referer) and hands the weixin:// link it leads to over to WeChat. Coming
 * back from WeChat reports CODE_H5_PAID to PayController ("wxh5Result"), which then asks the server
 * for the order state; leaving without that reports a cancel.
 */
@ContentView(R.layout.activity_wxh5_pay)
public class WXH5PayActivity extends BaseActivity {

    @ViewInject(R.id.pay_web_view)
    private WebView webView;

    private boolean wechatOpened;
    private boolean reported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMessage("微信支付", 1);
        WxPayModel model = (WxPayModel) DataCache.getInstance().get("payUrl");
        if (model == null || TextUtils.isEmpty(model.mwwebUrl)) {
            showToast("支付信息已失效");
            report(PayController.CODE_FAILED);
            finish();
            return;
        }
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
            showToast("没有安装微信");
            report(PayController.CODE_NOT_INSTALLED);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from WeChat: the pay result is asked from the server.
        if (wechatOpened) {
            report(PayController.CODE_H5_PAID);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        report(PayController.CODE_CANCEL);
        super.onBackPressed();
    }

    private void report(int code) {
        if (!reported) {
            reported = true;
            sendResult(code);
        }
    }

    /** Hands the result code to the controller that opened this page. */
    protected void sendResult(int code) {
        CallbackDispatcher.getInstance().invokeCallbacksWithArgs("wxh5Result", true, code);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        report(PayController.CODE_CANCEL);
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public String getPageName() {
        return "微信H5支付页面";
    }
}
