package live.game;

import android.os.Messenger;

/**
 * 支付消息发送接口
 * 用于发送支付相关消息
 */
public interface PayMessageSender {

    /**
     * 发送结果码
     * @param resultCode 结果码
     */
    void sendResultCode(int resultCode);

    /**
     * 设置 Messenger
     * @param messenger Messenger
     */
    void setMessenger(Messenger messenger);

    /**
     * 支付服务连接成功时调用
     * @param messenger Messenger
     */
    void onBound(Messenger messenger);
}
