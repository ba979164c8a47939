package cn.zalvatra.gamesdk.callback;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The SDK's callback marker: a method that CallbackBus calls when a callback with the same id
 * (compared ignoring case) is sent to the receiver that declares it. JsBridge2 also reads it to
 * route JS requests by path.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CallbackMethad {
    /**
     * The callback id this method answers to.
     */
    String id();
}
