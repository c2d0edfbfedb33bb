/*
 * Checks the updater plugin in three ways. Against the test servers, check and download stop at
 * the release signature, and cancel resolves with nothing to cancel. The static validate and
 * forChannel rules reject single-field changes to a good manifest. install needs the install
 * permission and a download.
 */
package app.lorviro.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.lorviro.stubs.Servers;
import app.lorviro.stubs.Web;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaturnUpdaterPluginTest {
    private MainActivity app;

    @Before public void setUp() { app = Robolectric.buildActivity(MainActivity.class).setup().get(); }

    private PluginCall call(String method) throws Exception {
        return Web.call(app, "SaturnUpdater", method, new JSObject());
    }

    private static JSONObject manifest() throws Exception {
        // A manifest that the rules accept: a version with three parts, code 14 as in the url's
        // release, size 4096 and a 64-character lowercase sha256.
        return new JSONObject().put("platform", "android").put("channel", "stable").put("version", "1.0.11").put("code", 14)
            .put("size", 4096).put("sha256", "ab".repeat(32)).put("notes", "").put("url", SaturnUpdaterPlugin.ROOT + "/android?release=14");
    }

    @Test public void checkAndDownloadStopAtTheReleaseSignature() throws Exception {
        Servers.start();
        assertEquals("Invalid release signature", call("check").error());
        assertEquals("Invalid release signature", call("download").error());
        assertNull(call("cancel").error());
    }

    @Test public void manifestRulesAcceptOnlyAWellFormedStableRelease() throws Exception {
        SaturnUpdaterPlugin.validate(manifest());
        assertEquals(14, SaturnUpdaterPlugin.forChannel(manifest(), false).getLong("code"));
        // With false as the second argument, a beta manifest is refused.
        assertThrows(SecurityException.class, () -> SaturnUpdaterPlugin.forChannel(manifest().put("channel", "beta"), false));
        // Each line changes one field of the accepted manifest, and each change alone must throw
        // SecurityException.
        assertThrows(SecurityException.class, () -> SaturnUpdaterPlugin.validate(manifest().put("version", "1.0")));
        assertThrows(SecurityException.class, () -> SaturnUpdaterPlugin.validate(manifest().put("code", 15)));
        assertThrows(SecurityException.class, () -> SaturnUpdaterPlugin.validate(manifest().put("size", 1023)));
        // Uppercase hex is refused even though it spells the same digest.
        assertThrows(SecurityException.class, () -> SaturnUpdaterPlugin.validate(manifest().put("sha256", "AB".repeat(32))));
    }

    @Test public void installNeedsPermissionAndADownload() throws Exception {
        // Robolectric reports no permission to request package installs until the shadow grants
        // it.
        assertFalse(call("installPermission").result().getBoolean("granted"));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(call("installPermission").result().getBoolean("granted"));
        // With permission granted, install still rejects until something has been downloaded.
        assertEquals("Download update first", call("install").error());
    }
}
