/*
 * Stand-in for xUtils3's org.xutils.db.annotation.Table (the library is not served by a registry):
 * names the table of an entity stored through live.game.DatabaseManager.
 */
package org.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name();

    String onCreated() default "";
}
