// Stand-in for Capacitor's runtime (com.getcapacitor), which no registry serves to this build.
package com.getcapacitor;

import org.json.JSONArray;

/** A JSON array. */
public class JSArray extends JSONArray {
}
