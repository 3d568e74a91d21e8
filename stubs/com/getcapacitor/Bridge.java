// Stand-in for Capacitor's runtime (com.getcapacitor), which no registry serves to this build.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** The host's part: the activity, its WebView, the plugins and the calls the page makes. */
public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<Integer, Runnable> permissionRequests = new HashMap<>();
    private int nextRequestCode = 1;

    public Bridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public Context getContext() { return activity; }

    public WebView getWebView() { return webView; }

    public void registerPlugin(Class<? extends Plugin> type) {
        try {
            Plugin plugin = type.getDeclaredConstructor().newInstance();
            plugin.setBridge(this);
            plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            plugin.load();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create plugin " + type.getName(), e);
        }
    }

    /** Hands a page's call to the plugin's @PluginMethod of the same name. */
    public void callPluginMethod(String pluginName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin != null) {
            // Here the plugin method runs at once on the caller's thread; Capacitor instead posts
            // each plugin call to a background handler thread.
            for (Method m : plugin.getClass().getMethods()) {
                if (m.getName().equals(call.getMethodName()) && m.isAnnotationPresent(PluginMethod.class)) {
                    invoke(plugin, m, call);
                    return;
                }
            }
        }
        call.reject(pluginName + "." + call.getMethodName() + " is not implemented", "UNIMPLEMENTED");
    }

    private static void invoke(Plugin plugin, Method m, PluginCall call) {
        try {
            m.setAccessible(true);
            m.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void requestPermissions(Plugin plugin, String[] permissions, PluginCall call,
                                         String callbackName) {
        int requestCode = nextRequestCode++;
        permissionRequests.put(requestCode, () -> {
            try {
                invoke(plugin, plugin.getClass().getDeclaredMethod(callbackName, PluginCall.class), call);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        });
        activity.requestPermissions(permissions, requestCode);
    }

    /** Delivers the user's answer to a permission request: the plugin's callback runs. */
    public void onRequestPermissionsResult(int requestCode) {
        Runnable callback;
        synchronized (this) { callback = permissionRequests.remove(requestCode); }
        if (callback != null) callback.run();
    }

    /** The app closes. */
    public void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }
}
