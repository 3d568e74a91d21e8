// Stand-in for Capacitor's runtime (com.getcapacitor), which no registry serves to this build.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object whose puts throw no checked exception. */
public class JSObject extends JSONObject {
    /**
     * Unlike Capacitor's JSObject, this stub keeps org.json's getString, which throws on a missing
     * key rather than giving null.
     */
    public JSObject() { }

    public JSObject(String json) throws JSONException { super(json); }

    public static JSObject fromJSONObject(JSONObject obj) throws JSONException {
        return new JSObject(obj.toString());
    }

    @Override
    public JSObject put(String key, Object value) {
        try { super.put(key, value); } catch (JSONException ignored) { }
        return this;
    }

    @Override
    public JSObject put(String key, int value) { return put(key, (Object) value); }

    @Override
    public JSObject put(String key, boolean value) { return put(key, (Object) value); }
}
