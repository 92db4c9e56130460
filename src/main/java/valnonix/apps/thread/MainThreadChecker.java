/*
 * Reports whether the calling thread is the one that runs the main looper.
 */
package valnonix.apps.thread;

import android.os.Looper;

public class MainThreadChecker {
    public static boolean isOnMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
