/*
 * Logs in to the test servers, starts a call and shows its notification, then checks the call
 * action receiver. A broadcast naming another call id changes nothing, while the notification's
 * second action ends the call on the server and removes the notification.
 */
package app.lorviro.messenger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import app.lorviro.stubs.Servers;
import app.lorviro.stubs.Web;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaturnCallActionReceiverTest {
    @Test public void declineEndsTheCallAndRemovesItsNotification() throws Exception {
        Servers.start();
        Application context = RuntimeEnvironment.getApplication();
        SaturnHttp.request("/api/login", "POST", "{\"name\":\"Ada\"}", null);
        String callId = new JSONObject(new String(SaturnHttp.request("/api/calls", "POST", "{\"conversationId\":\"a\"}", null).bytes, StandardCharsets.UTF_8)).getString("id");
        SaturnNotifications.show(context, new JSONObject().put("type", "call").put("id", "n-" + callId).put("callId", callId), false);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Kept so its action intents can be fired later; the notification is tagged call:<id> with
        // id 0.
        Notification call = shadowOf(manager).getNotification("call:" + callId, 0);

        context.sendBroadcast(new Intent(context, SaturnCallActionReceiver.class).putExtra("callId", callId + "/x"));
        // sendBroadcast is delivered on the main looper, so the looper must be idled before the
        // assertion means anything.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(manager).getNotification("call:" + callId, 0));

        call.actions[1].actionIntent.send();
        // The test waits for the server to record ended before checking that the notification is
        // gone.
        Web.until(() -> "ended".equals(Servers.API.calls.get(callId)));
        assertNull(shadowOf(manager).getNotification("call:" + callId, 0));
    }
}
