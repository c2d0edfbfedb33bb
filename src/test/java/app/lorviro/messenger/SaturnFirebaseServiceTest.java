/*
 * Feeds data-only pushes to SaturnFirebaseService.onMessageReceived and reads the notification
 * manager to see which are shown. Pushes for a session other than the stored pushSession, expired
 * pushes and repeated delivery ids are dropped. A call-stop removes a call and keeps blocking it,
 * and sound 0 picks the silent channel. onNewToken is checked against the test servers' device
 * list.
 */
package app.lorviro.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import app.lorviro.stubs.Servers;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaturnFirebaseServiceTest {
    private SaturnFirebaseService service;
    private NotificationManager manager;
    private SharedPreferences prefs;

    @Before public void setUp() {
        // The flag is static, so it is reset here instead of being inherited from an activity
        // another test left resumed.
        MainActivity.foreground = false;
        service = Robolectric.buildService(SaturnFirebaseService.class).create().get();
        manager = service.getSystemService(NotificationManager.class);
        prefs = service.getSharedPreferences("lorviro", 0);
        // commit writes synchronously, so the session is stored before the first push is handled.
        prefs.edit().putString("pushSession", "session-1").commit();
    }

    /**
     * Takes alternating keys and values, so push("type", "call") gives {type=call}; an odd count
     * throws ArrayIndexOutOfBoundsException.
     */
    private void push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        service.onMessageReceived(new RemoteMessage(data));
    }

    @Test public void pushShowsCallsOfItsSessionUntilStopped() {
        // session-2 differs from the stored session-1, so nothing is shown.
        push("sessionId", "session-2", "type", "call", "id", "n1", "callId", "c1");
        assertEquals(0, shadowOf(manager).size());
        push("sessionId", "session-1", "type", "call", "id", "n2", "callId", "c1", "title", "Ada");
        Notification call = shadowOf(manager).getNotification("call:c1", 0);
        assertEquals(R.drawable.ic_saturn_notification, call.getSmallIcon().getResId());
        assertEquals(SaturnNotifications.CALLS, call.getChannelId());
        assertEquals(2, call.actions.length);
        push("sessionId", "session-1", "type", "call-stop", "callId", "c1");
        assertNull(shadowOf(manager).getNotification("call:c1", 0));
        // The stopped call stays blocked, even under a new delivery id.
        push("sessionId", "session-1", "type", "call", "id", "n3", "callId", "c1");
        assertEquals(0, shadowOf(manager).size());
    }

    @Test public void pushDropsExpiredAndRepeatedDeliveriesAndHonoursSilentOnes() {
        // expiresAt 1 lies long in the past whatever the time unit, so the push is dropped.
        push("sessionId", "session-1", "type", "message", "id", "n1", "conversationId", "a", "expiresAt", "1");
        assertEquals(0, shadowOf(manager).size());
        push("sessionId", "session-1", "type", "message", "id", "n2", "conversationId", "a", "sound", "0");
        assertEquals(SaturnNotifications.SILENT, shadowOf(manager).getNotification("notice:n2", 0).getChannelId());
        // Cancelling first shows that the repeat of n2 is dropped for its delivery id, not because
        // a notification with its tag already exists.
        manager.cancelAll();
        push("sessionId", "session-1", "type", "message", "id", "n2", "conversationId", "a");
        assertEquals(0, shadowOf(manager).size());
        // A fresh id in the same conversation shows again, so the block is per delivery, not per
        // conversation.
        push("sessionId", "session-1", "type", "message", "id", "n3", "conversationId", "a");
        assertNotNull(shadowOf(manager).getNotification("notice:n3", 0));
    }

    @Test public void newTokenRegistersOnlyWithAPushSession() throws Exception {
        Servers.start();
        SaturnHttp.request("/api/login", "POST", "{\"name\":\"Ada\"}", null);
        // Without a pushSession, the first token must never reach the server.
        prefs.edit().remove("pushSession").commit();
        service.onNewToken("token-before");
        prefs.edit().putString("pushSession", "session-1").commit();
        service.onNewToken("token-after");
        JSONObject device = Servers.API.devices.get(prefs.getString("pushDeviceId", ""));
        assertEquals("token-after", device.getString("token"));
        assertEquals(device.getString("sessionId"), prefs.getString("pushSession", ""));
        assertFalse(Servers.API.devices.toString().contains("token-before"));
        assertTrue(prefs.getBoolean("pushServerConfigured", false));
    }
}
