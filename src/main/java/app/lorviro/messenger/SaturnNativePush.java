/*
 * Registers this device for native push and keeps its state in the "lorviro" preferences.
 * register() throttles and fetches the Firebase token; registerToken() checks the server's
 * Firebase project, posts the token with a persistent device id and stores the returned session;
 * clear() wipes that state on logout. A generation counter guarded by ACCOUNT_LOCK lets clear()
 * invalidate a registration still running on another thread.
 */
package app.lorviro.messenger;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class SaturnNativePush {
    private static final Object ACCOUNT_LOCK = new Object();

    static boolean configured(Context context) {
        // Checks for an initialized Firebase app without calling getInstance(),
        // which would throw when Firebase is not configured.
        return !FirebaseApp.getApps(context).isEmpty();
    }

    static JSObject status(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("lorviro", Context.MODE_PRIVATE);
        // granted and configured are read live; registered and serverConfigured come from stored
        // preferences.
        return new JSObject().put("granted", SaturnNotifications.allowed(context)).put("configured", configured(context))
            .put("registered", !prefs.getString("pushSession", "").isEmpty())
            .put("serverConfigured", prefs.getBoolean("pushServerConfigured", false));
    }

    static JSObject register(Context context) throws Exception {
        SaturnNotifications.channels(context);
        // Channels are created first so they exist even when registration stops here.
        if (!configured(context) || !SaturnNotifications.allowed(context)) return status(context);
        SharedPreferences prefs = context.getSharedPreferences("lorviro", Context.MODE_PRIVATE);
        // Skip re-registration if a successful one happened within the last five minutes.
        if (prefs.getBoolean("pushServerConfigured", false)
                && !prefs.getString("pushSession", "").isEmpty()
                && System.currentTimeMillis() - prefs.getLong("pushRegisteredAt", 0) < 5 * 60_000L) {
            return status(context);
        }
        // Blocks up to 20 seconds for the token, so this must run off the main thread; a timeout
        // throws.
        String token = Tasks.await(FirebaseMessaging.getInstance().getToken(), 20, TimeUnit.SECONDS);
        registerToken(context, token);
        return status(context);
    }

    static void registerToken(Context context, String token) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("lorviro", Context.MODE_PRIVATE);
        // Read before any network call so that a clear() during the requests below is detected
        // afterward.
        long generation = prefs.getLong("pushGeneration", 0);
        String deviceId = prefs.getString("pushDeviceId", "");
        if (deviceId.isEmpty()) {
            // Created once, as 32 hex characters, and kept across logouts because clear() does not
            // remove it.
            deviceId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("pushDeviceId", deviceId).apply();
        }
        SaturnHttp.Result config = SaturnHttp.request("/api/native-push/config", "GET", null, null);
        // A non-200 config reply ends registration silently, leaving any stored session as it was.
        if (config.status != 200) return;
        String serverProject = new JSONObject(new String(config.bytes, StandardCharsets.UTF_8)).optString("projectId", "");
        // Refuse to register when the server expects a different Firebase project.
        if (!serverProject.isEmpty() && !serverProject.equals(FirebaseApp.getInstance().getOptions().getProjectId())) {
            throw new Exception("Firebase проекта приложения и сервера не совпадают");
        }
        SaturnHttp.Result result = SaturnHttp.request("/api/native-push/devices", "POST",
            new JSObject().put("token", token).put("deviceId", deviceId).toString(), null);
        if (result.status != 200) throw new Exception("Не удалось зарегистрировать push-устройство");
        // If the reply lacks sessionId, getString inside the lock throws and nothing is stored.
        JSONObject json = new JSONObject(new String(result.bytes, StandardCharsets.UTF_8));
        synchronized (ACCOUNT_LOCK) {
            // Store the session only if no logout or account switch happened
            // since this registration began.
            if (generation == prefs.getLong("pushGeneration", 0)) {
                prefs.edit()
                    .putString("pushSession", json.getString("sessionId"))
                    .putBoolean("pushServerConfigured", json.optBoolean("configured", false))
                    .putLong("pushRegisteredAt", System.currentTimeMillis())
                    .apply();
            }
        }
    }

    static void clear(Context context) {
        synchronized (ACCOUNT_LOCK) {
            SharedPreferences prefs = context.getSharedPreferences("lorviro", Context.MODE_PRIVATE);
            // Bumping the generation keeps a registration still in flight from
            // storing its session after logout.
            prefs.edit()
                .putLong("pushGeneration", prefs.getLong("pushGeneration", 0) + 1)
                .remove("pushSession")
                .putBoolean("pushServerConfigured", false)
                .apply();
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Removes every notification this app has posted, not only push ones.
        manager.cancelAll();
        if (configured(context)) FirebaseMessaging.getInstance().deleteToken();
    }
}
