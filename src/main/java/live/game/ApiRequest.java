/*
 * Describes one API call: subclasses supply its URL, method name and parameters, and set
 * responseType for the reply.
 */
package live.game;

import java.util.Map;

/**
 * API 请求抽象类
 */
public abstract class ApiRequest {
    public Class<? extends ApiResponse> responseType;
    public abstract String getUrl();
    public abstract String getMethodName();
    public abstract Map<String, Object> getParams();
}
