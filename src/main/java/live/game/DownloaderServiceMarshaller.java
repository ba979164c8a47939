/*
 * Carries download commands from a client to the download service over Messengers, mirroring
 * DownloaderClientMarshaller. The client wraps the service's Messenger with newRequestSender. Each
 * DownloadService method of the resulting ServiceRequestSender packs its argument into a Bundle
 * under KEY_APK_ID, KEY_DOWNLOAD_INFO or CLIENT_KEY and sends it with one of the codes 500–506. In
 * the service, ServiceBinding's Handler unpacks each Message by what code and calls the matching
 * method on the service given to newBinding, so the sender and the handler must use the same key
 * for every code.
 */
package live.game;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import live.eyo.app.download.impl.DownloadInfo;
import live.eyo.app.download.impl.DownloaderService;

public class DownloaderServiceMarshaller {
    public static final String KEY_DOWNLOAD_INFO = "downloadInfo";
    public static final String KEY_APK_ID     = "apkId";


    /**
     * Codes 500–506 travel toward the service, one per DownloadService method, and each is handled
     * one-to-one in ServiceBinding.
     */
    public static final int WHAT_ADD_DOWNLOAD = 500;
    public static final int WHAT_PAUSE_DOWNLOAD = 501;
    public static final int WHAT_RESUME_DOWNLOAD = 502;
    public static final int WHAT_DELETE_DOWNLOAD = 503;
    public static final int WHAT_GET_DOWNLOAD_INFO = 504;
    public static final int WHAT_UPDATE_CLIENT_MESSENGER = 505;
    public static final int WHAT_RESUME_ALL = 506;

    public static DownloadService newRequestSender(Messenger service) {

        return new ServiceRequestSender(service);
    }

    /**
     * The service is stored as a DownloadService, so DownloaderService must implement that
     * interface.
     */
    public static Binding newBinding(DownloaderService service) {
        return new ServiceBinding(service);
    }

    static class ServiceBinding implements Binding {

        private DownloadService service = null;


        /**
         * Attached to the Looper of the constructing thread; commands run one at a time, in the
         * order they were queued.
         */
        final Messenger messenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                LogUtils.debug( "DownloaderServiceMarshaller=>handleMessage");
                switch (msg.what) {
                    case WHAT_ADD_DOWNLOAD:
                        // Bundle.getParcelable returns null when the key is absent, and that null
                        // is passed on to the service unchanged.
                        DownloadInfo info = msg.getData().getParcelable(KEY_DOWNLOAD_INFO);
                        service.addDownload(info);
                        break;
                    case WHAT_PAUSE_DOWNLOAD:
                        service.pauseDownload(msg.getData().getString(KEY_APK_ID));
                        break;
                    case WHAT_RESUME_DOWNLOAD:
                        service.resumeDownload(msg.getData().getString(KEY_APK_ID));
                        break;
                    case WHAT_DELETE_DOWNLOAD:
                        service.deleteDownload(msg.getData().getString(KEY_APK_ID));
                        break;
                    case WHAT_GET_DOWNLOAD_INFO:
                        service.getDownloadInfo(msg.getData().getString(KEY_APK_ID));
                        break;
                    case WHAT_UPDATE_CLIENT_MESSENGER:
                        // The client Messenger arrives under the same CLIENT_KEY the client uses
                        // in its bind Intent, letting the service replace its event target after
                        // binding.
                        Messenger client = msg.getData().getParcelable(DownloaderClientMarshaller.CLIENT_KEY);
                        service.updateClientMessenger(client);
                        break;
                    case WHAT_RESUME_ALL:
                        service.resumeAll();
                        break;
                    // Unknown codes, including the client-bound 600–602, are silently dropped.
                    default:
                        break;
                }
            }
        });

        public ServiceBinding(DownloaderService service) {
            this.service = service;
        }

        @Override
        public Messenger getMessenger() {
            return messenger;
        }

        /**
         * bind and unbind do nothing on this end; the service is reached only through
         * getMessenger.
         */
        @Override
        public void bind(Context context) {

        }

        @Override
        public void unbind(Context context) {

        }
    }


    static class ServiceRequestSender implements DownloadService {

        private Messenger messenger;

        private void sendBundle(int what, Bundle data) {
            Message msg = Message.obtain(null, what);
            msg.setData(data);
            try {
                // A RemoteException, for example when the service process has died, is printed;
                // the command is lost and the caller is not told.
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }



        @Override
        public void updateClientMessenger(Messenger client) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(DownloaderClientMarshaller.CLIENT_KEY, client);
            sendBundle(WHAT_UPDATE_CLIENT_MESSENGER, bundle);
        }

        @Override
        public void addDownload(DownloadInfo download) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(KEY_DOWNLOAD_INFO, download);
            sendBundle(WHAT_ADD_DOWNLOAD, bundle);
        }


        @Override
        public void pauseDownload(String appId) {
            Bundle bundle = new Bundle();
            bundle.putString(KEY_APK_ID,appId);
            sendBundle(WHAT_PAUSE_DOWNLOAD, bundle);
        }

        @Override
        public void resumeDownload(String appId) {
            Bundle bundle = new Bundle();
            bundle.putString(KEY_APK_ID,appId);
            sendBundle(WHAT_RESUME_DOWNLOAD, bundle);
        }

        @Override
        public void resumeAll() {


            // There is no argument, but a Bundle is still sent; the handler reads nothing from it.
            sendBundle(WHAT_RESUME_ALL, new Bundle());
        }

        @Override
        public void deleteDownload(String appId) {
            Bundle bundle = new Bundle();
            bundle.putString(KEY_APK_ID,appId);
            sendBundle(WHAT_DELETE_DOWNLOAD, bundle);
        }

        @Override
        public void getDownloadInfo(String appId) {
            Bundle bundle = new Bundle();
            bundle.putString(KEY_APK_ID,appId);
            sendBundle(WHAT_GET_DOWNLOAD_INFO, bundle);
        }



        public ServiceRequestSender(Messenger messenger) {
            this.messenger = messenger;
        }


    }


}
