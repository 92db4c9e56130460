/*
 * Abstracts posting and cancelling notifications by id, plus a callback that decides whether
 * periodic updates go on.
 */
package valnonix.apps.vd.dm.notify;

import android.app.Notification;

public interface  Notifier {

    interface UpdateCondition {
        boolean shouldContinue(Notifier notifier);
    }

    void show(int notificationId, Notification notification);
    void cancel(int notificationId);
}
