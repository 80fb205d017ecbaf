// Stand-in for the host app's API, which is not available: the activity that hosts the plug-ins.
package host;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.function.BiConsumer;

public class PluginActivity extends Activity {
    /**
     * Checks the permissions and calls back with (success, all granted).
     */
    public void askPermissions(BiConsumer<Boolean, Boolean> callback, String[] permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            granted &= checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        callback.accept(true, granted);
    }
}
