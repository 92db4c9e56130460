package valnonix.apps.vd.download.thread;

import android.os.SystemClock;

import valnonix.apps.logging.Logger;

/**
 * Rate-limits calls to the progress saver so at most one update is attempted per interval; every
 * attempt, done or skipped, restarts the interval.
 */
public class UpdateThrottle {
    private static final String TAG = "UpdateThrottle";

    private String description;
    private ChunkControl progressSaver;
    private long updateIntervalMs = 2000;
    private long lastUpdateTime = 0;

    public UpdateThrottle(String description, ChunkControl progressSaver) {
        this.description = description;
        this.progressSaver = progressSaver;
    }

    public void update() {
        long now =  SystemClock.elapsedRealtime();
        // Updates at most once per interval; an overloaded DB skips the save but still restarts the interval
        if (now - lastUpdateTime >= updateIntervalMs) {
            boolean isDbOverloaded = progressSaver.isDbOverloaded();
            if (isDbOverloaded) {
                logSkippedUpdate();
            } else {
                updateNow();
            }
        }
    }

    /**
     * Bypasses the interval check and always updates, then restarts the interval from the moment
     * the update finished.
     */
    public void updateNow() {
        progressSaver.saveProgress();
        lastUpdateTime =  SystemClock.elapsedRealtime();
    }

    private void logSkippedUpdate() {
        Logger.info(TAG, description + " - DB is overloaded. SKIPPING update slot.");
        // Restarting the interval here keeps an overloaded database from being polled on every
        // call.
        lastUpdateTime =  SystemClock.elapsedRealtime();
    }

}
