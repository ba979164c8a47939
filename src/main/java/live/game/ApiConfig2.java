package live.game;

/**
 * The pay side's handle on the SDK request settings: the current request URL, and cancelling
 * requests by tag.
 */
public class ApiConfig2 {

    private static ApiConfig2 instance;

    public static synchronized ApiConfig2 getInstance() {
        if (instance == null) {
            instance = new ApiConfig2();
        }
        return instance;
    }

    public void setUrl(String url) {
        ApiConfig.getInstance().setUrl(url);
    }

    /**
     * Cancels the queued and running requests with this tag; their callbacks are not called.
     */
    public void cancelRequest(String tag) {
        HttpRequest.cancel(tag);
    }
}
