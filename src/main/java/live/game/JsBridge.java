/*
 * Routes requests from web page script to Java handler objects and sends replies back through the
 * attached CustomWebView. handleRequest splits the request's method name into a path and an id,
 * finds the handler stored under that path, and uses reflection to invoke its methods whose
 * CallbackMethod id matches. attach must run before sendResponse: it sets the web view and
 * registers the single shared instance with CallbackDispatcher under NAME, and detach undoes both.
 */
package live.game;

import android.app.Activity;

import com.drararia.custom_library.callback.CallbackMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import live.eyo.app.ui.customview.CustomWebView;
import live.eyo.app.webviewroute.Request;
import live.eyo.app.webviewroute.Response;

/**
 * 分发 js 请求并向 js 返回结果
 */
public class JsBridge {
    public static String NAME = "WebViewJsBridge";
    public static String DEFAULT_PATH = "default_path";
    private Activity activity;
    private CustomWebView webView;
    /**
     * Maps each path to the object whose annotated methods serve it. A second put for the same
     * path replaces the first.
     */
    private Map<String, Object> handlers = new HashMap<>();
    private static JsBridge instance;

    /**
     * 获取单例
     */
    public static synchronized JsBridge getInstance() {
        if (instance == null) {
            instance = new JsBridge();
        }
        return instance;
    }

    private JsBridge() {
    }

    public void putHandler(String path, Object handler) {
        handlers.put(path, handler);
    }

    public void removeHandler(String path) {
        handlers.remove(path);
    }

    @CallbackMethod(id = "request")
    public void handleRequest(Request request) {
        String path = DEFAULT_PATH;
        String methodName = request.methodName;
        // The split is at the last slash: "a/b/get" gives path "a/b" and id "get". A name with no
        // slash uses DEFAULT_PATH.
        if (methodName.contains("/")) {
            path = methodName.substring(0, methodName.lastIndexOf('/'));
            methodName = methodName.substring(methodName.lastIndexOf('/') + 1, methodName.length());
        }
        Object listener = handlers.get(path);
        if (listener == null) {
            LogUtils.debug(path + methodName + "未找到");
            // An unknown path still gets a reply that carries only the callback id.
            new Response(request.callbackId).returnResponse();
            return;
        }
        Method[] methods = listener.getClass().getDeclaredMethods();
        // Looks only at the handler's own class and its direct superclass. Every method whose id
        // matches, ignoring case, is invoked, and all of them share one Response.
        Method[] userDefinedMethods = listener.getClass().getSuperclass().getDeclaredMethods();
        Method[] allMethods = new Method[methods.length + userDefinedMethods.length];
        System.arraycopy(methods, 0, allMethods, 0, methods.length);
        System.arraycopy(userDefinedMethods, 0, allMethods, methods.length, userDefinedMethods.length);
        Object[] args = new Object[]{request, new Response(request.callbackId)};
        for (Method method : allMethods) {
            CallbackMethod cbMethod = method.getAnnotation(CallbackMethod.class);
            if (cbMethod != null) {
                if (cbMethod.id().equalsIgnoreCase(methodName)) {
                    method.setAccessible(true);
                    try {
                        method.invoke(listener, args);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        // A handler that throws still gets a fresh reply for its callback id. An
                        // access failure is only printed.
                        new Response(request.callbackId).returnResponse();
                    }
                }
            }
        }
    }

    /**
     * 回应js调用请求
     */
    public void sendResponse(Response response) {
        webView.sendResponseToJs(response);
    }

    public void attach(CustomWebView webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;
        CallbackDispatcher.getInstance().registerKeyed(NAME, this);
    }

    public void detach() {
        this.webView = null;
        this.activity = null;
        CallbackDispatcher.getInstance().unregisterKeyed(NAME);
    }
}
