/*
 * Client-side download events, progress and info, plus the service Messenger once bound; used for
 * both sending and receiving.
 */
package live.game;

import android.os.Messenger;

import live.eyo.app.download.DownloadProgressInfo;
import live.eyo.app.download.impl.DownloadInfo;

public interface ClientCallback{

    void setMessenger(Messenger messenger);

    void onProgress(DownloadProgressInfo progress);

    void onServiceBound(Messenger messenger);

    void onDownloadInfo(DownloadInfo downloadInfo);

}
