/*
 * Holds one reply to a bridge request: callbackId ties it to the request, params keep insertion
 * order, and send passes it to the JsBridge2 singleton.
 */
package live.game;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JS 调用回调结果
 */
public class JsCallbackResult {
    public String method;
    public Map<String, Object> params = new LinkedHashMap<>();
    public String callbackId;

    public JsCallbackResult(String callbackId) {
        this.callbackId = callbackId;
    }

    /**
     * 添加参数
     */
    public void putParam(String key, Object value) {
        params.put(key, value);
    }

    /**
     * 设置参数
     */
    public void setParams(Map<String, Object> params) {
        // Replaces the map rather than merging into it.
        this.params = params;
    }

    /**
     * 发送响应
     */
    public void send() {
        JsBridge2.getInstance().sendResponse(this);
    }
}
