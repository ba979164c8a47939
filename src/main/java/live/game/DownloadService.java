package live.game;

import android.os.Messenger;

import live.eyo.app.download.impl.DownloadInfo;

/**
 * Commands a client sends. All methods return void, so any result, such as download info, must
 * come back through ClientCallback.
 */
public interface DownloadService {



    void updateClientMessenger(Messenger client);


    void addDownload(DownloadInfo download);
    /**
     * Pauses a given download
     */
    void pauseDownload(String apkId);

    /**
     * Resumes a given download
     */
    void resumeDownload(String apkId);

    void resumeAll();

    /**
     * Deletes a given download
     */
    void deleteDownload(String apkId);

    void getDownloadInfo(String apkId);

}
