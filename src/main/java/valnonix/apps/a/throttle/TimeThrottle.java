/*
 * Allows an action at most once per interval by saving, in a private SharedPreferences file, the
 * second at which markNow last ran and comparing it with the clock.
 */
package valnonix.apps.a.throttle;

import android.content.Context;
import android.content.SharedPreferences;

public class TimeThrottle {
  private SharedPreferences prefs;
  private String key;
  private long interval;

  public TimeThrottle(Context context, String prefsName, String key, long interval) {
    this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    this.key = key;
    this.interval = interval;
  }

  public boolean isIntervalElapsed() {
    // Both sides are in seconds, so interval must be too; before any markNow the stored time reads
    // as 0, which makes this true.
    return getCurrentTime() - getLastTime() >= interval;
  }

  public void markNow() {
    prefs.edit().putLong(key, getCurrentTime()).apply();
  }

  private long getLastTime() {
    return prefs.getLong(key, 0);
  }

  // Current time in seconds
  private long getCurrentTime() {
    return System.currentTimeMillis() / 1000;
  }
}
