// Stand-in for Capacitor's runtime (com.getcapacitor), which no registry serves to this build.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** An alias for a group of Android permissions. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    /**
     * Both members are required here; Capacitor gives them defaults.
     */
    String alias();

    String[] strings();
}
