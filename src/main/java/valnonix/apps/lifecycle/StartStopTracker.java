/*
 * Counts started minus stopped activities across the app, calling onFirstStart when the count goes
 * from 0 to 1 and onLastStop when it returns to 0.
 */
package valnonix.apps.lifecycle;

import android.app.Activity;

public class StartStopTracker extends LifecycleAdapter {
    public static interface Listener {
        void onFirstStart();
        void onLastStop();
    }
    
    private Listener listener;
    /**
     * Starts at zero, so activities started before this tracker is registered are not counted.
     */
    private int startCount = 0;
    
    public StartStopTracker(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (++startCount == 1) {
            listener.onFirstStart();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startCount == 0) {
            listener.onLastStop();
        }
    }
}
