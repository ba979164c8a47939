package live.game;

/**
 * Callback for status changes of a download task, identified by its key.
 */
public interface StatusListener {

    /**
     * Receives status updates for a download task.
     *
     * @param status the current status for the given task
     * @param key the key for the given task
     */
    void onStatusChanged(String key, int status);

}
