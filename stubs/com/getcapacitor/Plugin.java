// Stand-in for Capacitor's runtime (com.getcapacitor), which no registry serves to this build.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/** Base of a plugin: the bridge hands it the app, and it asks for permissions by alias. */
public class Plugin {
    private Bridge bridge;

    void setBridge(Bridge bridge) { this.bridge = bridge; }

    public void load() { }

    protected void handleOnDestroy() { }

    public Context getContext() { return bridge.getContext(); }

    public Bridge getBridge() { return bridge; }

    private String[] permissions(String alias) {
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions())
            if (p.alias().equals(alias)) return p.strings();
        return new String[0];
    }

    /**
     * Any permission not granted gives DENIED here, whereas Capacitor reports PROMPT or
     * PROMPT_WITH_RATIONALE for permissions that have not been refused.
     */
    public PermissionState getPermissionState(String alias) {
        for (String p : permissions(alias))
            if (getContext().checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
                return PermissionState.DENIED;
        return PermissionState.GRANTED;
    }

    /** Asks the activity for the alias's permissions; the answer runs callbackName with call. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, permissions(alias), call, callbackName);
    }
}
