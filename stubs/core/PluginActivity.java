// Stand-in for the host app's API, which is not available: host.PluginActivity under its other
// name.
package core;

import java.util.function.BiConsumer;

public class PluginActivity extends host.PluginActivity {
    public void requestPermissions(BiConsumer<Boolean, Boolean> callback, String[] permissions) {
        askPermissions(callback, permissions);
    }
}
