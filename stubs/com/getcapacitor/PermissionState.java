// Stand-in for Capacitor's runtime (com.getcapacitor), which no registry serves to this build.
package com.getcapacitor;

public enum PermissionState {
    /**
     * Only two states here; Capacitor also has PROMPT and PROMPT_WITH_RATIONALE.
     */
    GRANTED, DENIED
}
