// The web layer's part (the web layer is not in this repository): calls a plugin method through the
// bridge with a JSON object and waits for its answer, running the main looper meanwhile as Android
// would.
package app.lorviro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.function.BooleanSupplier;

public final class Web {
    private Web() {}

    public static PluginCall call(BridgeActivity bridge, String plugin, String method, JSObject data) throws Exception {
        PluginCall call = bridge.call(plugin, method, data);
        until(call::answered);
        return call;
    }

    /** Runs the main looper until the condition holds, for 20 seconds at most. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
