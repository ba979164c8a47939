/*
 * Carries download events from the service process to a client over Android Messengers. The client
 * creates a ClientBinding, whose bind passes its own Messenger to the service in the bind Intent
 * and, once connected, hands the service's Messenger to the ClientCallback. On the service side,
 * newEventSender wraps the client Messenger in a ClientEventSender, which turns onProgress and
 * onDownloadInfo into Messages carrying a Parcelable in a Bundle. The client Handler unpacks them
 * by what code and calls the same ClientCallback methods, so both ends must agree on the WHAT_ and
 * KEY_ constants here.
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

import live.eyo.app.download.DownloadProgressInfo;
import live.eyo.app.download.impl.DownloadInfo;

public class DownloaderClientMarshaller {
    /**
     * Used both as the Intent extra name in bind and as the Bundle key that
     * DownloaderServiceMarshaller uses for WHAT_UPDATE_CLIENT_MESSENGER.
     */
    public static final String CLIENT_KEY = "EMH";
    public static final String KEY_PROGRESS_INFO = "progressInfo";
    public static final String KEY_DOWNLOAD_INFO = "downloadInfo";
    public static final String KEY_DOWNLOAD_STATE = "downloadState";

    /**
     * Codes 600–602 travel toward the client; the handler in ClientBinding acts only on 600 and
     * 601 and ignores any other code.
     */
    public static final int WHAT_PROGRESS = 600;
    public static final int WHAT_DOWNLOAD_INFO = 601;
    public static final int WHAT_DOWNLOAD_STATE = 602;

    public static ClientCallback newEventSender(Messenger servie) {

        return new ClientEventSender(servie);
    }

    public static Binding newBinding(ClientCallback callback,Class<?> service) {
        return new ClientBinding(callback,service);
    }

    static class ClientBinding implements Binding {

        private boolean bound;

        private ClientCallback callback = null;

        private Context context;
        private Class<?> serviceClass;




        /**
         * The no-argument Handler attaches to the Looper of the thread that constructs the
         * ClientBinding, so the callbacks run on that thread; constructing it on a thread without
         * a Looper throws.
         */
        final Messenger clientMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                LogUtils.debug( "DownloaderClientMarshaller=>handleMessage");
                switch (msg.what) {
                    case WHAT_PROGRESS:
                       callback.onProgress((DownloadProgressInfo) msg.getData().getParcelable(KEY_PROGRESS_INFO));
                        break;
                    case WHAT_DOWNLOAD_INFO:
                       callback.onDownloadInfo((DownloadInfo) msg.getData().getParcelable(KEY_DOWNLOAD_INFO));
                        break;
                    default:
                        break;
                }
            }
        });

        public ClientBinding(ClientCallback callback,Class<?> service) {
            this.callback = callback;
            this.serviceClass =service;
        }




        private Messenger serviceMessenger;

        private ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Wraps the service's binder so the callback can send commands to it;
                // onServiceDisconnected only clears this field, and the callback gets no notice.
                serviceMessenger = new Messenger(binder);

                callback.onServiceBound(serviceMessenger);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceMessenger = null;
            }
        };



        @Override
        public void bind(Context context) {
            this.context = context;
            Intent intent = new Intent(context, serviceClass);

            intent.putExtra(CLIENT_KEY, clientMessenger);
            // bound is set only when bindService returns true, so unbind calls unbindService only
            // for a binding that succeeded, and a repeated unbind does nothing.
            if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                bound = true;
            }
        }

        @Override
        public void unbind(Context context) {
            if (bound) {
                context.unbindService(serviceConnection);
                bound = false;
            }
            this.context=null;
        }

        @Override
        public Messenger getMessenger() {
            return clientMessenger;
        }
    }



    static class ClientEventSender implements ClientCallback {
        private Messenger messenger;

        private void sendBundle(int what, Bundle data) {
            // Only Parcelable data crosses the process boundary, so each payload goes in the
            // Message's Bundle. A RemoteException, for example when the client process is gone, is
            // printed and the event is dropped.
            Message msg = Message.obtain(null, what);
            msg.setData(data);
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }


        public ClientEventSender(Messenger messenger) {
            this.messenger = messenger;
        }

        @Override
        public void setMessenger(Messenger messenger) {
            // Lets the service redirect events to a newer client Messenger without creating a new
            // sender.
            this.messenger = messenger;
        }

        @Override
        public void onServiceBound(Messenger serviceMessenger) {

        }

        @Override
        public void onProgress(DownloadProgressInfo progress) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(KEY_PROGRESS_INFO, progress);
            sendBundle(WHAT_PROGRESS, bundle);

        }

     

        @Override
        public void onDownloadInfo(DownloadInfo downloadInfo) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(KEY_DOWNLOAD_INFO, downloadInfo);
            sendBundle(WHAT_DOWNLOAD_INFO, bundle);

        }
    }



}
