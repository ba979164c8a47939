/*
 * Stand-in for the app's API server, which can't be had: the table of API paths.
 */
package apistub;

import java.util.HashMap;
import java.util.Map;

/**
 * Each area of the API registers its paths here, either open (a token is read when present) or
 * needing login (no valid token answers 401, an expired one 402).
 */
final class Routes {

    interface Handler {
        Reply handle(Request req) throws Exception;
    }

    final Map<String, Handler> open = new HashMap<>();
    final Map<String, Handler> login = new HashMap<>();

    void open(String path, Handler handler) {
        open.put(path, handler);
    }

    void login(String path, Handler handler) {
        login.put(path, handler);
    }
}
