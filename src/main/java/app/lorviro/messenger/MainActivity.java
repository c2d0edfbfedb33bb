/*
 * Hosts the Capacitor bridge, registering the two native plugins before the bridge starts, and
 * keeps a process-wide flag of whether this activity is visible.
 */
package app.lorviro.messenger;

import android.app.NotificationManager;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Volatile so that other threads read the latest value.
     */
    public static volatile boolean foreground = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before Capacitor initializes the bridge.
        registerPlugin(SaturnTransportPlugin.class);
        registerPlugin(SaturnUpdaterPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on resume and cleared first thing on pause; resuming also cancels the notification
        // with id 4701.
        foreground = true;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(4701);
    }

    @Override
    public void onPause() {
        foreground = false;
        super.onPause();
    }
}
