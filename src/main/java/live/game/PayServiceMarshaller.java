/*
 * Talks to a payment service in another package through a bound-service Messenger exchange.
 * ServiceConnectorImpl binds with an explicit component and passes its replyMessenger in the
 * intent under EMH. Once connected, it hands the service's Messenger to the PayMessageSender's
 * onBound. It then forwards the code of each MSG_RECODE reply to that sender's sendResultCode.
 * MessageSenderImpl sends result codes to whatever Messenger it currently holds.
 */
package live.game;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * 支付服务消息传递工具类
 * 提供与支付服务通信的组件和工具方法
 */
public class PayServiceMarshaller {


    /**
     * 创建支付消息发送器
     * @param messenger Messenger 对象
     * @return PayMessageSender 对象
     */
    public static PayMessageSender createMessageSender(Messenger messenger) {
        return new MessageSenderImpl(messenger);
    }

    /**
     * 创建支付服务连接器
     * @param sender 消息发送器
     * @return PayServiceConnector 对象
     */
    public static PayServiceConnector createServiceConnector(PayMessageSender sender) {
        return new ServiceConnectorImpl(sender);
    }

    /**
     * 支付服务连接器实现类
     */
    static class ServiceConnectorImpl implements PayServiceConnector {
        private boolean bound;
        private Messenger remoteMessenger;
        private PayMessageSender sender = null;
        private Context context;

        /**
         * new Handler() binds to the looper of the thread that constructs the connector, so it
         * must be built on a thread with a Looper, such as the main thread; replies are then
         * handled there.
         */
        final Messenger replyMessenger = new Messenger(
                new Handler() {
                    public void handleMessage(Message msg) {
                        LogUtils.error("WXPayServiceMarshaller=>handleMessage");
                        // Only MSG_RECODE is handled; other codes are ignored.
                        switch (msg.what) {
                            case PayMessageCodes.MSG_RECODE:
                                int recode = msg.getData().getInt(EXTRA_RECODE_KEY);
                                sender.sendResultCode(recode);
                                break;
                        }

                    }
                });

        private ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Wraps the service binder so messages can be sent to it; what happens next is up
                // to sender.onBound.
                remoteMessenger = new Messenger(service);
                sender.onBound(remoteMessenger);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the messenger is cleared; bound stays true, so unbind still releases the
                // binding.
                remoteMessenger = null;
            }
        };


        public ServiceConnectorImpl(PayMessageSender sender) {
            this.sender = sender;
        }


        @Override
        public void bind(Context context) {
            this.context = context;
            Intent intent = new Intent(
                    "cn.zalvatra.pay.action");
            intent.setPackage("cn.zalvatra.pay");
            intent.setComponent(new ComponentName("cn.zalvatra.pay", "cn.zalvatra.pay.wxpay.WXPayService"));
            intent.putExtra(EXTRA_EMH_KEY, replyMessenger);

            // Binds through the application context, as unbind also does, so both refer to the
            // same binding; a false return leaves bound false, so a later unbind skips
            // unbindService.
            if (!context.getApplicationContext().bindService(
                    intent, connection, Context.BIND_AUTO_CREATE)) {
                // 找不到服务
                LogUtils.error("Service Unbound");
            } else {
                bound = true;

            }
        }

        @Override
        public void unbind(Context context) {
            // The flag prevents a second unbindService, which would throw IllegalArgumentException
            // for a connection that is no longer bound.
            if (bound) {
                context.getApplicationContext().unbindService(connection);
                bound = false;
            }
            this.context = null;

        }

        @Override
        public Messenger getMessenger() {
            return replyMessenger;
        }
    }

    /**
     * 消息发送器实现类
     */
    static class MessageSenderImpl implements PayMessageSender {
        private Messenger messenger;

        private void sendMessage(int what, Bundle bundle) {
            Message msg = Message.obtain(null, what);
            msg.setData(bundle);
            try {
                this.messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }


        @Override
        public void sendResultCode(int resultCode) {
            Bundle bundle = new Bundle();
            bundle.putInt(EXTRA_RECODE_KEY, resultCode);
            sendMessage(PayMessageCodes.MSG_RECODE, bundle);
        }

        public MessageSenderImpl(Messenger messenger) {
            this.messenger = messenger;
        }

        @Override
        public void setMessenger(Messenger messenger) {
            this.messenger = messenger;
        }

        /**
         * Ignores the bound service's Messenger; the send target changes only through the
         * constructor or setMessenger.
         */
        @Override
        public void onBound(Messenger messenger) {

        }
    }

    /**
     * Same values as PayMessageFactory.EXTRA_RECODE and PayMessageCodes.EXTRA_EMH_KEY, so both
     * sides read and write the same keys.
     */
    public static final String EXTRA_RECODE_KEY = "recode";
    public static final String EXTRA_EMH_KEY = "EMH";

}
