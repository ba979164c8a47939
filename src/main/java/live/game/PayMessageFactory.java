/*
 * Creates a PayResultSender that wraps a Messenger. Each result goes out as a Message whose what
 * code names its kind and whose Bundle holds one value: a WxPayModel, a result code or a
 * Messenger.
 */
package live.game;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import live.eyo.app.ui.home.pay.model.WxPayModel;

/**
 * 支付消息工厂类
 * 用于创建支付结果发送器
 */
public class PayMessageFactory {

    /**
     * 创建支付结果发送器
     * @param messenger Messenger 对象
     * @return PayResultSender 实现
     */
    public static PayResultSender createResultSender(Messenger messenger) {
        return new ResultSenderImpl(messenger);
    }

    /**
     * 支付结果发送器实现类
     */
    static class ResultSenderImpl implements PayResultSender {
        private Messenger messenger;

        /**
         * 发送消息
         * @param what 消息类型
         * @param data 消息数据
         */
        private void sendMessage(int what, Bundle data) {
            // Message.obtain takes a pooled message; a RemoteException from the target is printed
            // and dropped, so callers get no failure signal.
            Message msg = Message.obtain(null, what);
            msg.setData(data);
            try {
                this.messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public ResultSenderImpl(Messenger messenger) {
            this.messenger = messenger;
        }

        @Override
        public void sendPayModel(WxPayModel payModel) {
            Bundle data = new Bundle();
            // The WxPayModel travels as a Serializable extra under PAY_MODEL with what code 66666.
            data.putSerializable(EXTRA_PAY_MODEL, payModel);
            sendMessage(PayMessageCodes.MSG_PAY_MODEL, data);
        }

        @Override
        public void sendResultCode(int resultCode) {
            Bundle data = new Bundle();
            // The key "recode" equals PayServiceMarshaller.EXTRA_RECODE_KEY, which its reply
            // handler reads for MSG_RECODE.
            data.putInt(EXTRA_RECODE, resultCode);
            sendMessage(PayMessageCodes.MSG_RECODE, data);
        }

        @Override
        public void sendMessenger(Messenger messenger) {
            Bundle data = new Bundle();
            data.putParcelable(PayMessageCodes.EXTRA_EMH_KEY, messenger);
            // The Messenger goes under "EMH" with what code 7000, kept apart from the 66666 and
            // 66667 codes in PayMessageCodes.
            sendMessage(MSG_SET_MESSENGER, data);
        }
    }

    /**
     * 支付模型键名
     */
    public static final String EXTRA_PAY_MODEL = "PAY_MODEL";

    /**
     * 结果码键名
     */
    public static final String EXTRA_RECODE = "recode";

    /**
     * 发送 Messenger 的消息码
     */
    public static final int MSG_SET_MESSENGER = 7000;

}
