// The start: runs the app in its host, Robolectric, as Android launches it. It starts the stand-in
// servers, builds MainActivity (create, start, resume) and prints the plugins its bridge created,
// then does the web layer's part once: logs in and asks the API for the calls through
// SaturnTransport. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package app.lorviro.stubs;

import app.lorviro.messenger.MainActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Servers.start();
        MainActivity app = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        System.out.println("LorviRo started. Plugins: " + app.plugins().keySet());
        Web.call(app, "SaturnTransport", "request", new JSObject().put("path", "/api/login").put("method", "POST").put("body", "{\"name\":\"LorviRo\"}"));
        PluginCall calls = Web.call(app, "SaturnTransport", "request", new JSObject().put("path", "/api/calls"));
        System.out.println("GET /api/calls: " + (calls.error() == null ? calls.result() : calls.error()));
    }
}
