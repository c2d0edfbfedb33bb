/*
 * Drives SaturnTransportPlugin through the bridge against the test servers, after a login made
 * with the plugin's own request call. The tests cover request paths, file round trips and
 * rejections, uploads, the realtime event stream with its duplicate and call handling, push
 * registration, and the preferences that steer SaturnNotifications. Events are read back from the
 * plugin's notified list by substring.
 */
package app.lorviro.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.util.Base64;

import app.lorviro.stubs.Servers;
import app.lorviro.stubs.Web;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SaturnTransportPluginTest {
    private MainActivity app;
    private NotificationManager manager;

    @Before public void setUp() throws Exception {
        Servers.start();
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        manager = app.getSystemService(NotificationManager.class);
        request("POST", "/api/login", "{\"name\":\"Ada\"}");
    }

    private PluginCall call(String method, JSObject data) throws Exception {
        return Web.call(app, "SaturnTransport", method, data);
    }

    /**
     * Returns the resolved object, or null when the call was rejected.
     */
    private JSObject request(String method, String path, String body) throws Exception {
        return call("request", new JSObject().put("method", method).put("path", path).put("body", body)).result();
    }

    /**
     * Matches on each event's JSON text, so a count of 1 means the text appeared in exactly one
     * {event, data} entry.
     */
    private long count(String text) {
        return app.plugins().get("SaturnTransport").events().stream().filter(event -> event.toString().contains(text)).count();
    }

    @Test public void requestCarriesJsonFilesAndStorageRedirects() throws Exception {
        String id = request("POST", "/api/calls", "{\"conversationId\":\"a\"}").getJSONObject("data").getString("id");
        assertTrue(request("GET", "/api/calls", null).getJSONArray("data").toString().contains("{\"id\":\"" + id + "\",\"status\":\"ringing\"}"));

        // NO_WRAP adds no line breaks, so the string can be compared as is with the download's
        // base64.
        String base64 = Base64.encodeToString("hello".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        JSObject file = new JSObject().put("base64", base64).put("name", "note.txt").put("mime", "text/plain; charset=utf-8");
        String name = call("request", new JSObject().put("method", "POST").put("path", "/api/files").put("file", file)).result().getJSONObject("data").getString("name");
        // With no method the request is a GET; binary makes the result carry base64 and mime.
        JSObject download = call("request", new JSObject().put("path", "/api/files/" + name).put("binary", true)).result();
        assertEquals(base64, download.getString("base64"));
        // The charset parameter given at upload does not come back in the download's mime.
        assertEquals("text/plain", download.getString("mime"));

        assertEquals("Invalid API path", call("request", new JSObject().put("path", "/x")).error());
        // /api/../x starts with /api/ yet is rejected, with a different message than /x gets.
        assertEquals("Invalid origin", call("request", new JSObject().put("path", "/api/../x")).error());
        assertEquals("Invalid HTTP method", call("request", new JSObject().put("path", "/api/calls").put("method", "PUT")).error());
    }

    @Test public void uploadPutsToStorageOnly() throws Exception {
        String base64 = Base64.encodeToString(new byte[] {1, 2, 3}, Base64.NO_WRAP);
        JSObject upload = new JSObject().put("mime", "application/octet-stream").put("base64", base64);
        // put replaces url on the same object, so the second upload differs only in host: storage
        // gives 200, and the API host is refused.
        assertEquals(200, call("upload", upload.put("url", "https://storage-project.example/upload.bin")).result().getInt("status"));
        assertEquals(base64, call("request", new JSObject().put("path", "/api/files/upload.bin").put("binary", true)).result().getString("base64"));
        assertEquals("Untrusted upload", call("upload", upload.put("url", "https://messenger-api.example/upload.bin")).error());
    }

    @Test public void realtimeHandsEventsOnOnceAndRevokesAfterLogout() throws Exception {
        call("connect", new JSObject());
        assertEquals(1, shadowOf(app.getApplication()).getBoundServiceConnections().size());
        // Robolectric only records bindService, so the test creates and binds the service itself.
        ServiceController<SaturnRealtimeService> service = Robolectric.buildService(SaturnRealtimeService.class).create().bind();
        CountDownLatch listed = new CountDownLatch(1), called = new CountDownLatch(1);
        // The hook signals listed and then waits for called, up to 20 seconds, holding the timer's
        // check of calls right after it has listed them.
        Servers.API.listing = () -> { listed.countDown(); return called.await(20, TimeUnit.SECONDS); };
        try {
            Web.until(() -> count("\"event\":\"connect\"") == 1);
            JSONObject message = request("POST", "/api/messages", "{\"conversationId\":\"a\",\"text\":\"first\"}").getJSONObject("data");
            // Each new message must give one web event and one notification, tagged
            // notice:notice-<message id>.
            Web.until(() -> count("\"text\":\"first\"") == 1 && shadowOf(manager).size() == 1);
            assertEquals("first", shadowOf(manager).getNotification("notice:notice-" + message.getString("id"), 0).extras.getString("android.text"));

            String delivery = app.plugins().get("SaturnTransport").events().stream().filter(event -> event.toString().contains("\"text\":\"first\""))
                .findFirst().get().getJSONObject("data").getString("deliveryId");
            // The same delivery is sent again; waiting for a later message gives it time to arrive
            // before the count of 1 shows that it was dropped.
            Servers.API.redeliver(delivery);
            request("POST", "/api/messages", "{\"conversationId\":\"a\",\"text\":\"second\"}");
            Web.until(() -> count("\"text\":\"second\"") == 1);
            assertEquals(1, count("\"deliveryId\":\"" + delivery + "\""));

            // A call that comes in while the timer checks the calls listed before it keeps its notification.
            Web.until(() -> listed.getCount() == 0);
            String call = request("POST", "/api/calls", "{\"conversationId\":\"b\"}").getJSONObject("data").getString("id");
            Web.until(() -> shadowOf(manager).getNotification("call:" + call, 0) != null);
            // Releases the held check only after the new call's notification exists.
            called.countDown();

            request("POST", "/api/logout", null);
            Web.until(() -> count("\"event\":\"revoke\"") == 1);
            // The call created during the held check still has its notification after that check
            // and the logout.
            assertNotNull(shadowOf(manager).getNotification("call:" + call, 0));
        } finally {
            Servers.API.listing = null;
            called.countDown();
            service.unbind().destroy();
            call("disconnect", new JSObject());
        }
    }

    @Test public void pushRegistersChecksTheProjectAndClears() throws Exception {
        Servers.API.projectId = "another-project";
        try {
            // A server project other than the app's Firebase project rejects registration with
            // this message.
            assertEquals("Firebase проекта приложения и сервера не совпадают", call("pushRegister", new JSObject()).error());
        } finally {
            Servers.API.projectId = "lorviro-messenger";
        }
        assertTrue(call("pushRegister", new JSObject()).result().getBoolean("registered"));
        SharedPreferences prefs = app.getSharedPreferences("lorviro", 0);
        // The device the server stores carries the same session that the app saved as pushSession.
        assertEquals(prefs.getString("pushSession", ""), Servers.API.devices.get(prefs.getString("pushDeviceId", "")).getString("sessionId"));
        assertTrue(call("pushStatus", new JSObject()).result().getBoolean("configured"));

        SaturnNotifications.show(app, new JSONObject().put("type", "message").put("id", "n1").put("conversationId", "b"), false);
        assertEquals(1, shadowOf(manager).size());
        // pushClear answers with fresh status, now unregistered, and also removes shown
        // notifications.
        assertFalse(call("pushClear", new JSObject()).result().getBoolean("registered"));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test public void preferencesDecideWhichMessagesShowAndHow() throws Exception {
        call("setPreferences", new JSObject().put("notifications", false));
        SaturnNotifications.show(app, new JSONObject().put("type", "message").put("id", "n1").put("conversationId", "a"), false);
        assertEquals(0, shadowOf(manager).size());

        // With sound off and an active conversation, messages there show nothing and others go to
        // the silent channel.
        call("setPreferences", new JSObject().put("notifications", true).put("sound", false).put("activeConversationId", "a"));
        SaturnNotifications.show(app, new JSONObject().put("type", "message").put("id", "n2").put("conversationId", "a"), false);
        assertEquals(0, shadowOf(manager).size());
        SaturnNotifications.show(app, new JSONObject().put("type", "message").put("id", "n3").put("conversationId", "b"), false);
        assertEquals(SaturnNotifications.SILENT, shadowOf(manager).getNotification("notice:n3", 0).getChannelId());
    }
}
