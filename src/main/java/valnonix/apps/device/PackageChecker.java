/*
 * Tells whether a package with the given name is installed, by asking the package manager for its
 * application info.
 */
package valnonix.apps.device;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageChecker {
    private PackageManager packageManager;

    public PackageChecker(Context context) {
        this.packageManager = context.getPackageManager();
    }

    public boolean isPackageInstalled(String packageName) {
        try {
            // The lookup throws when the package is unknown. Any exception, not only that one, is
            // reported as not installed.
            this.packageManager.getApplicationInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
