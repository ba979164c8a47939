/*
 * Runtime-retained field annotation carrying one required string value, which reflection can read
 * while the program runs.
 */
package com.drararia.custom_library.view.ViewUtils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PreferenceInject {
    String value();
}
