/*
 * Tells whether an activity can still be used: it must be non-null, not finishing and, where the
 * platform can report it, not destroyed.
 */
package valnonix.apps.ui.util;

import android.app.Activity;
import android.os.Build;

public class ActivityUtils {
    public static boolean isAlive(Activity activity) {
        return !isFinishedOrDestroyed(activity);
    }

    public static boolean isFinishedOrDestroyed(Activity activity) {
        // isDestroyed exists only from API 17. On older versions only null and isFinishing are
        // checked.
        return activity == null || activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }
}
