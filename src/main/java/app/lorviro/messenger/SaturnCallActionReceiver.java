/*
 * Handles a broadcast that carries a call id: it removes that call's notification, then asks the
 * API on a background thread to end the call.
 */
package app.lorviro.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SaturnCallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String callId = intent.getStringExtra("callId");
        // Only 1–100 letters, digits, underscores or hyphens pass, so the id stays one path
        // segment.
        if (callId == null || !callId.matches("[A-Za-z0-9_-]{1,100}")) return;
        SaturnNotifications.cancelCall(context, callId);
        // goAsync keeps the broadcast alive after onReceive returns; finish() in the finally block
        // releases it even when the request fails.
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                SaturnHttp.request("/api/calls/" + callId + "/end", "POST", "{}", null);
            } catch (Exception ignored) {
            } finally {
                pending.finish();
            }
        }, "LorviRo-call-action").start();
    }
}
