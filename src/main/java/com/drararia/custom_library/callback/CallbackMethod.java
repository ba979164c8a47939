package com.drararia.custom_library.callback;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that CallbackDispatcher calls when a callback with the same id (compared
 * ignoring case) is sent to the receiver that declares it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CallbackMethod {
    /**
     * The callback id this method answers to.
     */
    String id();
}
