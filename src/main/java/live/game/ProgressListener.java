package live.game;

import live.eyo.app.download.DownloadProgressInfo;

/**
 * Receives download progress; no task key is passed beside the info object.
 */
public interface ProgressListener {

    /**
     * Receives download progress updates.
     *
     * @param progress the current progress for the given task
     */
    void onProgress(DownloadProgressInfo progress);

}
