// Stand-in for Capacitor's runtime (com.getcapacitor), which no registry serves to this build.
package com.getcapacitor;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/** One call from the page: its method name and data; the page gets one answer. */
public class PluginCall {
    /** The page's side of the call. */
    public interface Answer {
        void resolved(JSObject data);

        void rejected(String message, String code);
    }

    private final String methodName;
    private final JSObject data;
    private final Answer answer;
    private final AtomicBoolean answered = new AtomicBoolean();

    public PluginCall(String methodName, JSObject data, Answer answer) {
        this.methodName = methodName;
        this.data = data;
        this.answer = answer;
    }

    public String getMethodName() { return methodName; }

    public String getString(String name) { return getString(name, null); }

    public String getString(String name, String defaultValue) {
        Object v = data.opt(name);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object v = data.opt(name);
        return v instanceof Integer ? (Integer) v : defaultValue;
    }

    public JSObject getObject(String name) {
        JSONObject o = data.optJSONObject(name);
        try {
            return o == null ? null : JSObject.fromJSONObject(o);
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve(JSObject result) {
        // Only the first resolve or reject reaches the page here; Capacitor's call sends each
        // resolve it gets.
        if (answered.compareAndSet(false, true)) answer.resolved(result);
    }

    public void reject(String message, String code) {
        if (answered.compareAndSet(false, true)) answer.rejected(message, code);
    }
}
