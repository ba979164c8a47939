/*
 * Builds the reply to the call named by callbackId. Results stay in insertion order, or setResult
 * replaces them all; returnResponse passes the whole object to the JsBridge singleton.
 */
package live.eyo.app.webviewroute;

import java.util.LinkedHashMap;
import java.util.Map;

import live.game.JsBridge;

public class Response {
    public String callbackId;
    public String path;
    public Map<String, Object> result = new LinkedHashMap<>();

    public Response(String callbackId) {
        this.callbackId=callbackId;
    }

    public void putResult(String key, Object value) {
        result.put(key, value);
    }

    public void setResult(Map<String, Object> result) {
        this.result = result;
    }

    public void returnResponse(){ JsBridge.getInstance().sendResponse(this);
    }


}
