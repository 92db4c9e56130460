/*
 * Posts notifications through NotificationManager and makes each show start, if not already
 * running, a background loop that reruns this Runnable about once a second. Each run asks the
 * UpdateCondition whether to continue; if not, it removes pending callbacks and quits the looper.
 * The looping flag guards both start and stop: it is set on the caller's thread and cleared on the
 * loop thread. Cancel does not stop the loop.
 */
package valnonix.apps.vd.dm.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import valnonix.apps.logging.Logger;

public class PeriodicNotifier implements Runnable, Notifier {
    private static final String TAG = "PeriodicNotifier";

    private NotificationManager notificationManager;
    private UpdateCondition updateCondition;
    private boolean looping;
    private Handler handler;

    public PeriodicNotifier(NotificationManager nm, UpdateCondition updateCondition) {
        this.notificationManager = nm;
        this.updateCondition = updateCondition;
        this.looping = false;
    }

    @Override
    public void show(int notificationId, Notification notification) {
        notificationManager.notify(notificationId, notification);
        // Every show calls startLoop, but a new thread is created only while looping is false.
        startLoop();
    }

    @Override
    public void cancel(int notificationId) {
        notificationManager.cancel(notificationId);
    }

    // Reposts itself every second while the update condition holds.
    @Override
    public void run() {
        // The condition receives this notifier, so it can call show or cancel from the loop
        // thread.
        if (updateCondition.shouldContinue(this)) {
            handler.postDelayed(this, 1000L);
        } else {
            stopLoop();
        }

        Logger.verbose(TAG, "PostedNotificationUpdateTask");
    }

    private void startLoop() {
        if (looping) {
            return;
        }

        Logger.debug(TAG, "Starting notification update loop");

        HandlerThread thread = new HandlerThread("TimeIntervalNotificationLooperThread",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new Handler(thread.getLooper());
        // Set before the first run is posted, since that run may stop the loop at once.
        looping = true;
        handler.post(this);
    }

    private void stopLoop() {
        if (!looping) {
            return;
        }

        Logger.debug(TAG, "Stopping notification update loop");

        handler.removeCallbacks(this);
        // Quitting the looper ends the HandlerThread, so the next startLoop has to create a fresh
        // thread and Handler.
        handler.getLooper().quit();

        looping = false;
    }
}
