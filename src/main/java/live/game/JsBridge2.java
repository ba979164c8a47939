/*
 * Routes incoming Request objects to registered handlers and sends their results back through the
 * attached CustomWebView. A request's methodName is split into a handler type and a method id. The
 * handler stored under that type is searched by reflection for CallbackMethad-annotated methods
 * whose id matches. Each match is invoked with the request and a fresh JsCallbackResult, whose
 * send returns through sendResponse while the bridge is attached.
 */
package live.game;

import android.app.Activity;

import cn.zalvatra.gamesdk.callback.CallbackMethad;
import cn.zalvatra.gamesdk.view.CustomWebView;
import cn.zalvatra.gamesdk.webviewroute.Request;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * JS 桥接管理器
 */
public class JsBridge2 {
    public static String JS_BRIDGE_NAME = "WebViewJsBridge";
    public static String DEFAULT_PATH = "default_path";

    private static JsBridge2 instance;

    private CustomWebView webView;
    private Activity activity;
    /**
     * Keyed by type path; registering the same type again replaces the earlier handler. Names
     * without a slash look up DEFAULT_PATH.
     */
    private Map<String, Object> handlers = new HashMap<>();

    public static synchronized JsBridge2 getInstance() {
        if (null == instance) {
            instance = new JsBridge2();
        }
        return instance;
    }

    private JsBridge2() {

    }

    /**
     * 注册处理器
     */
    public void registerHandler(String type, Object handler) {
        handlers.put(type, handler);
    }

    /**
     * 取消注册处理器
     */
    public void unregisterHandler(String type) {
        handlers.remove(type);
    }

    /**
     * 分发 JS 请求
     */
    @CallbackMethad(id = "request")
    public void dispatchRequest(Request request) {
        String type = DEFAULT_PATH;
        String methodName = request.methodName;

        if (methodName.contains("/")) {
            // 47 is the char code of '/', so the split is at the last slash: "user/pay/start"
            // gives type "user/pay" and method "start".
            type = methodName.substring(0, methodName.lastIndexOf(47));
            methodName = methodName.substring(methodName.lastIndexOf(47) + 1, methodName.length());
        }

        Object handler = handlers.get(type);
        if (handler == null) {
            LogUtils.error(type + methodName + "未找到");
            // An unknown type still sends an empty result under the request's callback id.
            JsCallbackResult callbackResult = new JsCallbackResult(request.callbackId);
            callbackResult.send();
            return;
        }

        Method[] declaredMethods = handler.getClass().getDeclaredMethods();
        // Only the handler's class and its direct superclass are searched; methods further up the
        // hierarchy are not found.
        Method[] superMethods = handler.getClass().getSuperclass().getDeclaredMethods();
        Method[] allMethods = new Method[declaredMethods.length + superMethods.length];

        System.arraycopy(declaredMethods, 0, allMethods, 0, declaredMethods.length);
        System.arraycopy(superMethods, 0, allMethods, declaredMethods.length, superMethods.length);

        Object[] args = new Object[]{request, new JsCallbackResult(request.callbackId)};

        for (Method method : allMethods) {
            CallbackMethad annotation = method.getAnnotation(CallbackMethad.class);
            if (annotation != null) {
                String id = annotation.id();
                // The id is compared case-insensitively; every matching method is invoked, and
                // when none matches no result is sent.
                if (id.equalsIgnoreCase(methodName)) {
                    method.setAccessible(true);
                    try {
                        // Each annotated handler method must accept exactly (Request,
                        // JsCallbackResult); if a call fails with an access or target exception,
                        // an empty result is still sent.
                        method.invoke(handler, args);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        new JsCallbackResult(request.callbackId).send();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        new JsCallbackResult(request.callbackId).send();
                    }
                }
            }
        }
    }

    /**
     * 发送响应
     */
    public void sendResponse(JsCallbackResult result) {
        // webView is null before attach and after detach, so a call then throws
        // NullPointerException.
        webView.callJs(result);
    }

    /**
     * 附加到 WebView
     */
    public void attach(CustomWebView webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;

        // Registers the bridge with CallbackBus under JS_BRIDGE_NAME; detach removes that
        // registration and clears both references.
        CallbackBus.getInstance().register(JS_BRIDGE_NAME, this);
    }

    /**
     * 从 WebView 分离
     */
    public void detach() {
        this.webView = null;
        this.activity = null;
        CallbackBus.getInstance().unregister(JS_BRIDGE_NAME);
    }
}
