/*
 * Checks whether the app holds the external-storage write permission, using the application
 * context.
 */
package valnonix.apps.device.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionChecker {
    private Context context;

    public PermissionChecker(Context context) {
        // Holding the application context rather than the passed one means the checker does not
        // keep an activity reachable.
        this.context = context.getApplicationContext();
    }

    public boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
