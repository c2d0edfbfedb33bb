/*
 * Receives Firebase messages and token changes: each message's data map is copied into a JSON
 * object and handed to the notification code, and a new token is sent to the server only once a
 * push session exists.
 */
package app.lorviro.messenger;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class SaturnFirebaseService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull RemoteMessage m) {
        try {
            JSONObject data = new JSONObject();
            // Copies every key and value as strings; any failure here or while showing is
            // swallowed, so a bad message is dropped.
            for (Map.Entry<String, String> entry : m.getData().entrySet()) data.put(entry.getKey(), entry.getValue());
            SaturnNotifications.show(this, data, true);
        } catch (Exception ignored) {}
    }

    @Override
    public void onNewToken(@NonNull String token) {
        SharedPreferences prefs = getSharedPreferences("lorviro", MODE_PRIVATE);
        // An empty session means no registration has succeeded yet or clear() removed it, so the
        // token is not sent.
        if (prefs.getString("pushSession", "").isEmpty()) return;
        try {
            SaturnNativePush.registerToken(this, token);
        } catch (Exception ignored) {
        }
    }
}
