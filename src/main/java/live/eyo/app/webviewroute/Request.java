/*
 * A web-page call with a method name, string parameters and a callback id; parameters start as an
 * empty map, so getParam returns null.
 */
package live.eyo.app.webviewroute;

import java.util.Collections;
import java.util.Map;

public class Request {
    public String methodName;
    public Map<String, String> parameters = Collections.emptyMap();
    public String callbackId;


    public String getParam(String paramName) {
        return this.parameters.get(paramName);
    }
}
