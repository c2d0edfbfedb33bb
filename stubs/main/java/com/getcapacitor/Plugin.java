// Stand-in for Capacitor's Plugin (com.capacitorjs:core is not served here): a plugin's context and
// activity, its lifecycle hooks and the events it hands to the web layer, which are kept for the
// host to read.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Plugin {
    private BridgeActivity activity;
    private final List<JSObject> notified = new ArrayList<>();

    void attach(BridgeActivity activity) { this.activity = activity; }

    public Context getContext() { return activity; }

    public Activity getActivity() { return activity; }

    public void load() {}

    protected void handleOnDestroy() {}

    protected void notifyListeners(String eventName, JSObject data) {
        synchronized (notified) { notified.add(new JSObject().put("event", eventName).put("data", data)); }
    }

    /** The host's part: the events notified so far, each as {event, data}. */
    public List<JSObject> events() {
        synchronized (notified) { return new ArrayList<>(notified); }
    }
}
