/*
 * Wraps another Notifier so that show and cancel lock on this wrapper. Calls made through the same
 * wrapper therefore never overlap, and each one is passed unchanged to the delegate.
 */
package valnonix.apps.vd.dm.notify;

import android.app.Notification;

public class SynchronizedNotifier implements Notifier {
    private Notifier delegate;

    public SynchronizedNotifier(Notifier notifier) {
        delegate = notifier;
    }

    @Override
    public synchronized void show(int notificationId, Notification notification) {
        delegate.show(notificationId, notification);
    }

    @Override
    public synchronized void cancel(int notificationId) {
        delegate.cancel(notificationId);
    }
}
