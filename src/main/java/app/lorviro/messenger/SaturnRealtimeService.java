/*
 * A bound service that keeps a server-sent-events stream open on a background thread while a
 * client is bound. It rebroadcasts each event inside the app and hands notification events to
 * SaturnNotifications.show. A timer task runs every 10 s: it posts a heartbeat and polls active
 * calls to clear a call notification once that call stops ringing. incomingCall, shared by the
 * stream thread and the timer, holds the one call currently tracked. A 401 on either path
 * broadcasts "revoke" and stops both; other failures reconnect after 1 s, resuming from the last
 * event id.
 */
package app.lorviro.messenger;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaturnRealtimeService extends Service {
    private static final String MESSAGES = "lorviro-messages";
    private static final String CALLS = "lorviro-calls";
    /**
     * Read by the stream thread and the timer, so it is volatile.
     */
    private volatile boolean stopped = false;
    /**
     * Volatile so closeConnection, running on another thread, can disconnect it and unblock a
     * pending read.
     */
    private volatile HttpURLConnection connection;
    private Thread thread;
    /**
     * The last SSE id received, sent back as Last-Event-ID on reconnect.
     */
    private String cursor = "";
    /**
     * Empty means no call is tracked.
     */
    private volatile String incomingCall = "";
    /**
     * Delivery ids in arrival order, capped at 2000, used only by the stream thread.
     */
    private final Set<String> seen = new LinkedHashSet<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    @Override public void onCreate() {
        super.onCreate();
        // Runs before any request, since requests start only after onBind.
        CookieManager.getInstance().setAcceptCookie(true);
        SaturnNotifications.channels(this);
    }

    private PendingIntent open(int requestCode) {
        return open(requestCode, "");
    }

    /**
     * Extras do not make PendingIntents distinct, so requests for different conversations need
     * different request codes; otherwise FLAG_UPDATE_CURRENT overwrites the earlier extras.
     */
    private PendingIntent open(int requestCode, String conversationId) {
        return PendingIntent.getActivity(this, requestCode, new Intent(this, MainActivity.class)
            .putExtra("conversationId", conversationId)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void startConnection() {
        // At most one stream thread runs at a time.
        if (thread != null && thread.isAlive()) return;
        stopped = false;
        thread = new Thread(this::stream, "LorviRo-realtime");
        thread.start();
        timer.scheduleWithFixedDelay(() -> {
            if (stopped) return;
            // The call is read once, before the list is fetched, so a call that comes in meanwhile
            // is not checked against a list made before it.
            String tracked = incomingCall;
            try {
                // idle is true whenever MainActivity is not in the foreground.
                SaturnHttp.request("/api/heartbeat", "POST", "{\"idle\":" + (!MainActivity.foreground) + "}", null);
                SaturnHttp.Result calls = SaturnHttp.request("/api/calls", "GET", null, null);
                if (calls.status == 401) {
                    emit("revoke");
                    closeConnection();
                } else if (!tracked.isEmpty()) {
                    // The body is expected to be a JSON array of calls; a parse failure is
                    // swallowed and nothing is cancelled.
                    JSONArray active = new JSONArray(new String(calls.bytes, StandardCharsets.UTF_8));
                    boolean ringing = false;
                    for (int i = 0; i < active.length(); i++) {
                        JSONObject call = active.getJSONObject(i);
                        if (tracked.equals(call.optString("id")) && "ringing".equals(call.optString("status"))) ringing = true;
                    }
                    // cancelCall re-checks against incomingCall, so a call that replaced the
                    // tracked one during the poll is left alone.
                    if (!ringing) cancelCall(tracked);
                }
            } catch (Exception ignored) {}
        }, 10, 10, TimeUnit.SECONDS);
    }

    private void emit(JSONObject event) {
        // setPackage keeps the broadcast inside this app.
        sendBroadcast(new Intent("app.lorviro.EVENT").setPackage(getPackageName()).putExtra("payload", event.toString()));
    }

    private void emit(String event) {
        try { emit(new JSONObject().put("event", event)); } catch (Exception ignored) {}
    }

    /**
     * Shares the lock with the assignment in notification, so the check and clear cannot
     * interleave with a new call. Ids other than the tracked one are ignored.
     */
    private synchronized void cancelCall(String callId) {
        if (!incomingCall.equals(callId)) return;
        SaturnNotifications.cancelCall(this, callId);
        incomingCall = "";
    }

    private void notification(JSONObject event) {
        try {
            String name = event.optString("event");
            JSONObject data = event.optJSONObject("data");
            if (data == null) return;
            // A new call replaces any earlier tracked call.
            if ("call".equals(name)) synchronized (this) { incomingCall = data.optString("id"); }
            if ("call-update".equals(name) && !"ringing".equals(data.optString("status"))) cancelCall(data.optString("id"));
            if (!"notification".equals(name)) return;
            // Gives the payload the tracked call id, so its tag "call:"+id matches what cancelCall
            // cancels.
            if ("call".equals(data.optString("type"))) data.put("callId", incomingCall);
            SaturnNotifications.show(this, data, false);
        } catch (Exception ignored) {}
    }

    private void stream() {
        while (!stopped) {
            try {
                connection = SaturnHttp.open(SaturnHttp.api("/api/events"), "GET");
                connection.setRequestProperty("Accept", "text/event-stream");
                if (!cursor.isEmpty()) connection.setRequestProperty("Last-Event-ID", cursor);
                int status = connection.getResponseCode();
                if (status == 401) {
                    emit("revoke");
                    closeConnection();
                    return;
                }
                // Anything other than a 200 with an event-stream content type counts as a failure:
                // it emits "disconnect" and retries after 1 s.
                if (status != 200 || connection.getContentType() == null || !connection.getContentType().contains("text/event-stream")) {
                    connection.disconnect();
                    throw new IOException("Realtime unavailable");
                }
                StringBuilder data = new StringBuilder();
                String kind = "";
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while (!stopped && (line = reader.readLine()) != null) {
                        // Caps a single line or the buffered data at 300000 characters; going over
                        // throws, which ends this connection and triggers a reconnect.
                        if (line.length() > 300_000 || data.length() > 300_000) throw new IOException("Event too large");
                        // Multi-line data is concatenated without separators after trimming, and a
                        // blank line ends the event.
                        if (line.startsWith("id:")) cursor = line.substring(3).trim();
                        else if (line.startsWith("event:")) kind = line.substring(6).trim();
                        else if (line.startsWith("data:")) data.append(line.substring(5).trim());
                        else if (line.isEmpty()) {
                            // "ready" emits "connect" even when the event carries no data.
                            if ("ready".equals(kind)) emit("connect");
                            if (data.length() > 0) {
                                // Data that is not a JSON object throws, which drops the
                                // connection and reconnects.
                                JSONObject event = new JSONObject(data.toString());
                                String id = event.optString("deliveryId", "");
                                // Events without a deliveryId are always forwarded; events with
                                // one are forwarded only once.
                                if (id.isEmpty() || !seen.contains(id)) {
                                    if (!id.isEmpty()) {
                                        seen.add(id);
                                        if (seen.size() > 2000) seen.remove(seen.iterator().next());
                                    }
                                    emit(event);
                                    notification(event);
                                }
                            }
                            // Resets the buffer for the next event.
                            data.setLength(0);
                            kind = "";
                        }
                    }
                } finally {
                    // The stream connection is released whether reading ended normally or failed.
                    connection.disconnect();
                    connection = null;
                }
            } catch (Exception ignored) {
                // After a deliberate stop, no "disconnect" is reported.
                if (!stopped) emit("disconnect");
            }
            if (stopped) return;
            // closeConnection interrupts this sleep, and the loop then sees stopped and exits.
            try { Thread.sleep(1_000); } catch (InterruptedException interrupted) {}
        }
    }

    /**
     * Disconnecting the connection unblocks readLine on the stream thread.
     */
    private void closeConnection() {
        stopped = true;
        timer.shutdownNow();
        if (connection != null) connection.disconnect();
        if (thread != null) thread.interrupt();
    }

    @Override public void onDestroy() {
        closeConnection();
        super.onDestroy();
    }

    /**
     * The returned Binder exposes no methods; binding only starts the connection.
     */
    @Override public IBinder onBind(Intent intent) {
        startConnection();
        return new Binder();
    }
}
