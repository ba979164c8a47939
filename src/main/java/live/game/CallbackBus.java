package live.game;

import java.lang.reflect.Method;

import cn.zalvatra.gamesdk.callback.CallbackMethad;

/**
 * The SDK's callback registry: the same mechanism as {@link CallbackDispatcher}, with its own
 * receivers and the {@link CallbackMethad} marker, so SDK pages, dialogs and controllers talk
 * among themselves without reaching the app's screens.
 */
public class CallbackBus extends CallbackDispatcher {

    private static CallbackBus instance;

    private CallbackBus() {
    }

    public static synchronized CallbackBus getInstance() {
        if (instance == null) {
            instance = new CallbackBus();
        }
        return instance;
    }

    public void register(String key, Object receiver) {
        registerKeyed(key, receiver);
    }

    /**
     * With a flag in place of a receiver this is the broadcast {@code (id, isMain)}.
     */
    public void register(String id, Boolean isMain) {
        registerKeyed(id, isMain);
    }

    public void unregister(String key) {
        unregisterKeyed(key);
    }

    /**
     * Calls the {@link CallbackMethad} methods with this id on the target: a registry key
     * (String) or the receiver itself.
     */
    public void invokeCallbackTo(String id, Object target, boolean isMain, Object... args) {
        invokeCallbacks(id, target, Boolean.valueOf(isMain), args);
    }

    public void invokeCallbackTarget(String id, Object target, boolean isMain) {
        invokeCallbacks(id, target, Boolean.valueOf(isMain), new Object[0]);
    }

    /**
     * Broadcast: every receiver with a method for this id.
     */
    public void invokeCallback(String id, boolean isMain, Object... args) {
        invokeCallbacks(id, null, Boolean.valueOf(isMain), args);
    }

    @Override
    protected String callbackId(Method method) {
        CallbackMethad annotation = method.getAnnotation(CallbackMethad.class);
        return annotation == null ? null : annotation.id();
    }
}
