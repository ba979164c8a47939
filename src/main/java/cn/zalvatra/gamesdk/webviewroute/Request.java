package cn.zalvatra.gamesdk.webviewroute;

import java.util.Map;

/**
 * A call from a page's JS bridge: {methodName, parameters, callbackId}. methodName may carry a
 * handler path, as in "user/getUserInfo".
 */
public class Request {
    public String methodName;
    public Map<String, String> parameters;
    public String callbackId;
}
