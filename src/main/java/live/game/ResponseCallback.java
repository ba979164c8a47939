package live.game;

/**
 * The result of an SDK request (HttpRequest), delivered on the main thread: onSuccess for
 * reCode 200 with the parsed reply, onFailure with the server's reCode and reMsg, or with a
 * client-side code for transport and parse failures.
 */
public interface ResponseCallback {

    void onSuccess(int code, ApiResponse response);

    void onFailure(int code, String message);
}
