/*
 * Runtime-retained field annotation that pairs a required int id with a required ResType; neither
 * member has a default.
 */
package com.drararia.custom_library.view.ViewUtils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import live.game.ResType;

/**
 * Resource INJECT
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ResInject {
    int id();

    ResType type();
}
