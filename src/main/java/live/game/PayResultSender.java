package live.game;

import android.os.Messenger;

import live.eyo.app.ui.home.pay.model.WxPayModel;

/**
 * 支付结果发送接口
 */
public interface PayResultSender {

    /**
     * 发送支付结果代码
     * @param resultCode 结果代码
     */
    void sendResultCode(int resultCode);

    /**
     * 发送 Messenger
     * @param messenger Messenger
     */
    void sendMessenger(Messenger messenger);

    /**
     * 发送支付模型
     * @param payModel 支付模型
     */
    void sendPayModel(WxPayModel payModel);
}
