/*
 * Attaches StartStopTracker listeners to the Application's activity lifecycle callbacks and
 * detaches them later. Each listener gets its own StartStopTracker, kept in callbacks so
 * unregister can remove the exact object that was registered.
 */
package valnonix.apps.lifecycle;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public class LifecycleTracker {
    private Application application;
    private Map<StartStopTracker.Listener, StartStopTracker> callbacks =
            new HashMap<StartStopTracker.Listener, StartStopTracker>();
    
    public LifecycleTracker(Application application) {
        this.application = application;
    }
    
    public void register(StartStopTracker.Listener listener) {
        // A repeated register is ignored, so a listener is never wrapped twice; unregistering an
        // unknown listener likewise does nothing.
        if (callbacks.containsKey(listener)) return;
        
        StartStopTracker callback = new StartStopTracker(listener);
        callbacks.put(listener, callback);
        application.registerActivityLifecycleCallbacks(callback);
    }
    
    public void unregister(StartStopTracker.Listener listener) {
        StartStopTracker callback = callbacks.get(listener);
        if (callback != null) {
            callbacks.remove(listener);
            application.unregisterActivityLifecycleCallbacks(callback);
        }
    }
}
