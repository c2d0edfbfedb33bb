// Stand-in for Capacitor's BridgeActivity (com.capacitorjs:core is not served here; its Gradle
// library needs androidx resources that Debian's aapt cannot compile). A plain Activity: onCreate
// starts the bridge, which creates each registered plugin with this activity and loads it; onDestroy
// hands each its handleOnDestroy. call is the web layer's part: it calls a @PluginMethod by the
// plugin's @CapacitorPlugin name and the method's name.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> registered = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public void registerPlugin(Class<? extends Plugin> plugin) { registered.add(plugin); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> type : registered) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.attach(this);
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        }
    }

    @Override protected void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        super.onDestroy();
    }

    /** The plugins the bridge created, by name. */
    public Map<String, Plugin> plugins() { return plugins; }

    public PluginCall call(String plugin, String method, JSObject data) throws Exception {
        Method target = plugins.get(plugin).getClass().getMethod(method, PluginCall.class);
        if (!target.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(method);
        PluginCall call = new PluginCall(data);
        target.invoke(plugins.get(plugin), call);
        return call;
    }
}
