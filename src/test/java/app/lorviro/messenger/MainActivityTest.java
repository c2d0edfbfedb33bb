/*
 * Checks that creating MainActivity registers the SaturnTransport and SaturnUpdater plugins under
 * those names, and that the static MainActivity.foreground flag follows resume and pause.
 */
package app.lorviro.messenger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startCreatesPluginsAndTracksTheForeground() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        assertTrue(activity.plugins().get("SaturnTransport") instanceof SaturnTransportPlugin);
        assertTrue(activity.plugins().get("SaturnUpdater") instanceof SaturnUpdaterPlugin);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // This is posted while the activity is only created; after resume it must be gone.
        manager.notify(4701, new Notification.Builder(activity, SaturnNotifications.MESSAGES).setSmallIcon(R.drawable.ic_saturn_notification).build());

        controller.start().resume();
        assertTrue(MainActivity.foreground);
        assertNull(shadowOf(manager).getNotification(4701));
        // pause alone must clear the flag, with no stop needed.
        controller.pause();
        assertFalse(MainActivity.foreground);
    }
}
