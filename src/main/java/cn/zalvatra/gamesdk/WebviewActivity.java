package cn.zalvatra.gamesdk;

import live.eyo.app.ui.home.pay.WXH5PayActivity;
import live.game.CallbackBus;
import live.game.PayController2;

/**
 * The SDK's WeChat H5 payment page: the app's page (the WxPayModel kept under "payUrl"), whose
 * result goes to PayController2 on the SDK's bus.
 */
public class WebviewActivity extends WXH5PayActivity {

    @Override
    protected void sendResult(int code) {
        CallbackBus.getInstance().invokeCallbackTo("wxh5Result", PayController2.TAG, true, code);
    }
}
