/*
 * Answers calls from the Capacitor web layer. request and upload pass their arguments to
 * SaturnHttp on the worker thread. connect and disconnect forward app.lorviro.EVENT broadcasts
 * while SaturnRealtimeService is bound. Push calls go to SaturnNativePush, and setPreferences
 * writes the private lorviro preferences. The events field is the only connection state: it is
 * non-null exactly while connected and is touched only under the plugin's monitor.
 */
package app.lorviro.messenger;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Joins the web layer to the native HTTP client, the realtime service, native push and the
 * notification preferences.
 */
@CapacitorPlugin(name = "SaturnTransport")
public class SaturnTransportPlugin extends Plugin {
    /**
     * A single thread runs the network calls in submission order.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final ServiceConnection realtime = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {}
        @Override public void onServiceDisconnected(ComponentName name) {}
    };
    /**
     * Hands each realtime event to the web layer. Null while disconnected.
     */
    private BroadcastReceiver events;

    /**
     * Returns at once and answers later from the worker; any Exception rejects the call with its
     * message.
     */
    @PluginMethod public void request(PluginCall call) { work.execute(() -> {
        try {
            call.resolve(SaturnHttp.request(call.getString("path"), call.getString("method", "GET"), call.getString("body"), call.getObject("file")).json(call.getBoolean("binary", false)));
        } catch (Exception e) { call.reject(e.getMessage()); }
    }); }

    @PluginMethod public void upload(PluginCall call) { work.execute(() -> {
        try {
            call.resolve(new JSObject().put("status", SaturnHttp.upload(call.getString("url"), call.getString("mime"), call.getString("base64")).status));
        } catch (Exception e) { call.reject(e.getMessage()); }
    }); }

    /**
     * Synchronized with close, so connect and disconnect cannot interleave; a connect while
     * already connected only resolves, which keeps one receiver and one binding.
     */
    @PluginMethod public synchronized void connect(PluginCall call) {
        if (events == null) {
            events = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    // A payload that does not parse as a JSON object throws here, and that event
                    // is dropped without notice.
                    try { notifyListeners("event", new JSObject(intent.getStringExtra("payload"))); } catch (Exception ignored) {}
                }
            };
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; registering before
            // binding leaves no gap in which the service's first broadcasts find no receiver.
            ContextCompat.registerReceiver(getContext(), events, new IntentFilter("app.lorviro.EVENT"), ContextCompat.RECEIVER_NOT_EXPORTED);
            getContext().bindService(new Intent(getContext(), SaturnRealtimeService.class), realtime, Context.BIND_AUTO_CREATE);
        }
        call.resolve();
    }

    /**
     * Returns when not connected, so a repeated close does not unregister or unbind again, which
     * Android rejects with IllegalArgumentException.
     */
    private synchronized void close() {
        if (events == null) return;
        getContext().unregisterReceiver(events);
        getContext().unbindService(realtime);
        events = null;
    }

    @PluginMethod public void disconnect(PluginCall call) { close(); call.resolve(); }

    @PluginMethod public void pushStatus(PluginCall call) { call.resolve(SaturnNativePush.status(getContext())); }

    /**
     * register waits for the Firebase token, so it runs on the worker.
     */
    @PluginMethod public void pushRegister(PluginCall call) { work.execute(() -> {
        try { call.resolve(SaturnNativePush.register(getContext())); } catch (Exception e) { call.reject(e.getMessage()); }
    }); }

    @PluginMethod public void pushClear(PluginCall call) { SaturnNativePush.clear(getContext()); call.resolve(SaturnNativePush.status(getContext())); }

    /**
     * Stores only the preferences given. SaturnNotifications reads them.
     */
    @PluginMethod public void setPreferences(PluginCall call) {
        SharedPreferences.Editor editor = getContext().getSharedPreferences("lorviro", Context.MODE_PRIVATE).edit();
        // A key that is absent is skipped, so a call with only notifications keeps the stored
        // sound and activeConversationId.
        if (call.getBoolean("notifications") != null) editor.putBoolean("notifications", call.getBoolean("notifications"));
        if (call.getBoolean("sound") != null) editor.putBoolean("sound", call.getBoolean("sound"));
        if (call.getString("activeConversationId") != null) editor.putString("activeConversationId", call.getString("activeConversationId"));
        // apply updates the in-memory preferences at once and writes to disk later, so a following
        // SaturnNotifications.show already sees the change.
        editor.apply();
        call.resolve();
    }

    /**
     * shutdownNow interrupts the running task and drops queued ones, so calls still waiting are
     * neither resolved nor rejected.
     */
    @Override protected void handleOnDestroy() { close(); work.shutdownNow(); }
}
