// Stand-in for Capacitor's runtime (com.getcapacitor), which no registry serves to this build.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names a plugin for the page and lists the permission aliases it may ask for. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * Required here, unlike Capacitor, where name has a default.
     */
    String name();

    Permission[] permissions() default {};
}
