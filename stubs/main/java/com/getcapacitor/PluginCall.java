// Stand-in for Capacitor's PluginCall (com.capacitorjs:core is not served here): the data of one
// call from the web layer and its answer, which the host reads once answered.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
    private final JSObject data;
    private volatile boolean answered;
    private volatile JSObject result;
    private volatile String error;

    public PluginCall(JSObject data) { this.data = data; }

    public String getString(String name) { return getString(name, null); }

    public String getString(String name, String defaultValue) { return data.getString(name, defaultValue); }

    public Boolean getBoolean(String name) { return getBoolean(name, null); }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSObject getObject(String name) {
        JSONObject value = data.optJSONObject(name);
        try { return value == null ? null : new JSObject(value.toString()); } catch (Exception e) { return null; }
    }

    public void resolve() { resolve(new JSObject()); }

    public void resolve(JSObject value) { result = value; answered = true; }

    public void reject(String message) { error = message; answered = true; }

    /** The host's part: true once the call has resolved or rejected. */
    public boolean answered() { return answered; }

    /** What the call resolved, or null. */
    public JSObject result() { return result; }

    /** What the call rejected with, or null. */
    public String error() { return error; }
}
