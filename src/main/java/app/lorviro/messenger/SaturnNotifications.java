/*
 * Builds and posts system notifications from JSON payloads delivered by push or by the realtime
 * stream. show passes each payload through a fixed series of gates: the push-session check,
 * call-stop handling, expiry, de-duplication against a capped persisted id list, the
 * SaturnNoticePolicy decision and a check against recently ended calls. Only after all of these
 * does it set up channels and post. cancelCall removes a call notification and records the call as
 * ended for two minutes, so a late payload for that call is dropped.
 */
package app.lorviro.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns JSON payloads into system notifications. The shared state (seen delivery ids, ended calls)
 * lives in the "lorviro" preferences, and the synchronized methods serialize every
 * read-modify-write of it.
 */
final class SaturnNotifications {
    static final String MESSAGES = "lorviro-messages-v2";
    static final String CALLS = "lorviro-calls";
    static final String SILENT = "lorviro-silent";

    /**
     * Below API 26 channels do not exist, so it returns at once. Re-creating an existing channel
     * id does not change its sound or importance, so show can safely call this before every post.
     */
    static void channels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Every call clears notification 40 and the "lorviro-connection" channel, so neither
        // survives once channels are set up.
        manager.cancel(40);
        manager.deleteNotificationChannel("lorviro-connection");

        NotificationChannel messages = new NotificationChannel(MESSAGES, "Сообщения · Messages", NotificationManager.IMPORTANCE_HIGH);
        messages.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        messages.enableVibration(true);

        NotificationChannel calls = new NotificationChannel(CALLS, "Звонки · Calls", NotificationManager.IMPORTANCE_HIGH);
        calls.setSound(Settings.System.DEFAULT_RINGTONE_URI, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        calls.enableVibration(true);

        // Chosen by show whenever sound is turned off, either by preference or by the payload.
        NotificationChannel silent = new NotificationChannel(SILENT, "Без звука · Silent", NotificationManager.IMPORTANCE_LOW);
        silent.setSound(null, null);
        silent.enableVibration(false);

        manager.createNotificationChannel(messages);
        manager.createNotificationChannel(calls);
        manager.createNotificationChannel(silent);
    }

    /**
     * Reports only the system-level switch; show combines it with the app's own "notifications"
     * preference.
     */
    static boolean allowed(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Calls are keyed by callId, falling back to conversationId, so repeated call payloads replace
     * one notification; other payloads are keyed by delivery id. Example:
     * {"type":"call","callId":"c1"} gives "call:c1", and {"type":"text","id":"n7"} gives
     * "notice:n7".
     */
    static String tag(JSONObject payload) {
        return "call".equals(payload.optString("type"))
            ? "call:" + payload.optString("callId", payload.optString("conversationId"))
            : "notice:" + payload.optString("id");
    }

    /**
     * Intent equality ignores extras but compares data, so putting the delivery id in the URI
     * keeps each notification's PendingIntent distinct even with request code 0. Without it,
     * FLAG_UPDATE_CURRENT would overwrite the extras of another notification's intent.
     */
    private static PendingIntent open(Context context, JSONObject payload) {
        return PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class)
            .setData(Uri.parse("lorviro://notification/" + Uri.encode(payload.optString("id"))))
            .putExtra("conversationId", payload.optString("conversationId"))
            .putExtra("callId", payload.optString("callId"))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static synchronized void cancelCall(Context context, String callId) {
        // An empty id neither cancels nor records anything.
        if (callId.isEmpty()) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.cancel("call:" + callId, 0);
        SharedPreferences prefs = context.getSharedPreferences("lorviro", Context.MODE_PRIVATE);
        try {
            // endedCalls maps callId to an expiry time in milliseconds. If the stored JSON is
            // unreadable, the exception is swallowed: the notification is already cancelled but no
            // record is written.
            JSONObject ended = new JSONObject(prefs.getString("endedCalls", "{}"));
            long now = System.currentTimeMillis();
            // Prunes expired entries before adding, which keeps the stored map small.
            for (Iterator<String> iterator = ended.keys(); iterator.hasNext(); ) if (ended.optLong(iterator.next()) < now) iterator.remove();
            // Marks the call as ended for 120000 ms. Example: now=1,000,000 stores 1,120,000, and
            // show drops call payloads for that id until then.
            ended.put(callId, now + 120000L);
            prefs.edit().putString("endedCalls", ended.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * wakePush is true for push deliveries and false for payloads from the realtime stream.
     */
    static synchronized void show(Context context, JSONObject payload, boolean wakePush) {
        SharedPreferences prefs = context.getSharedPreferences("lorviro", Context.MODE_PRIVATE);
        String type = payload.optString("type");
        String currentPushSession = prefs.getString("pushSession", "");
        // A push payload is dropped unless a push session is stored and matches the payload's
        // sessionId. This happens before its id is recorded.
        if (wakePush && (currentPushSession.isEmpty() || !currentPushSession.equals(payload.optString("sessionId")))) return;
        // Handled before the expiry and duplicate checks, so a stop is never suppressed by them.
        if ("call-stop".equals(type)) {
            cancelCall(context, payload.optString("callId"));
            return;
        }
        // A missing expiresAt becomes Long.MAX_VALUE, which never expires.
        long expiresAt = payload.optLong("expiresAt", Long.MAX_VALUE);
        if (expiresAt < System.currentTimeMillis()) return;
        String deliveryId = payload.optString("id");
        // Without an id the payload cannot be de-duplicated, so it is dropped.
        if (deliveryId.isEmpty()) return;
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        try {
            // An unreadable stored list is treated as empty.
            JSONArray storedSeen = new JSONArray(prefs.getString("seenNotificationsV2", "[]"));
            for (int i = 0; i < storedSeen.length(); i++) seen.add(storedSeen.optString(i));
        } catch (Exception ignored) {}
        // add returns false for a repeat. The id is recorded before the policy checks, so a
        // payload rejected below still counts as seen and is not shown on redelivery.
        if (!seen.add(deliveryId)) return;
        while (seen.size() > 128) seen.remove(seen.iterator().next());
        // The list keeps insertion order, and the loop above trims it to the 128 newest ids,
        // removing the oldest first.
        prefs.edit().putString("seenNotificationsV2", new JSONArray(new ArrayList<>(seen)).toString()).apply();

        boolean call = "call".equals(type);
        String conversationId = payload.optString("conversationId");
        if (!SaturnNoticePolicy.show(wakePush, currentPushSession, payload.optString("sessionId"), prefs.getBoolean("notifications", true) && allowed(context), MainActivity.foreground, prefs.getString("activeConversationId", ""), conversationId, type, expiresAt, System.currentTimeMillis())) return;
        if (call) {
            try {
                JSONObject ended = new JSONObject(prefs.getString("endedCalls", "{}"));
                // optLong returns 0 for an unknown callId, so only calls ended within the last two
                // minutes are blocked.
                if (ended.optLong(payload.optString("callId")) > System.currentTimeMillis()) return;
            } catch (Exception ignored) {}
        }

        channels(context);
        // Sound needs both the preference and a payload "sound" other than "0"; a missing value
        // defaults to "1". An audible call uses CALLS, another audible payload uses MESSAGES, and
        // everything else uses SILENT.
        boolean sound = prefs.getBoolean("sound", true) && !"0".equals(payload.optString("sound", "1"));
        // The call timeout clamps the remaining lifetime to 1–60 s. Example: expiresAt 25 s ahead
        // gives 25000; already past gives 1000; no expiresAt gives 60000. Other notifications time
        // out after one hour.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, sound ? (call ? CALLS : MESSAGES) : SILENT)
            .setSmallIcon(R.drawable.ic_saturn_notification)
            .setContentTitle(payload.optString("title", "LorviRo"))
            .setContentText(payload.optString("body"))
            .setStyle(new NotificationCompat.BigTextStyle().bigText(payload.optString("body")))
            .setContentIntent(open(context, payload))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setCategory(call ? NotificationCompat.CATEGORY_CALL : NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(!call)
            .setOngoing(call)
            .setSilent(!sound)
            .setTimeoutAfter(call ? Math.max(1_000L, Math.min(60_000L, expiresAt - System.currentTimeMillis())) : 3_600_000L)
            .setOnlyAlertOnce(true);
        if (call) {
            // The callId in the data URI keeps decline intents for different calls distinct.
            PendingIntent decline = PendingIntent.getBroadcast(context, 0, new Intent(context, SaturnCallActionReceiver.class)
                .setData(Uri.parse("lorviro://decline/" + Uri.encode(payload.optString("callId"))))
                .putExtra("callId", payload.optString("callId")), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(R.drawable.ic_saturn_notification, "Открыть звонок", open(context, payload))
                .addAction(R.drawable.ic_saturn_notification, "Отклонить", decline);
        }
        Notification notification = builder.build();
        // FLAG_INSISTENT repeats the ringtone until the user acts, and it applies only to audible
        // calls.
        if (call && sound && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notification.flags |= Notification.FLAG_INSISTENT;
        // Tag plus id 0 is the same pair that cancelCall cancels.
        context.getSystemService(NotificationManager.class).notify(tag(payload), 0, notification);
    }
}
