/*
 * Runtime-retained method annotation carrying an array of int ids, plus a parentId that is 0
 * unless given.
 */
package com.drararia.custom_library.view.ViewUtils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * view click binding
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ViewClick {
    int[] values();

    int parentId() default 0;
}
