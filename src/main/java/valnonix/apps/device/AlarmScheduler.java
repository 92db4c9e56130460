/*
 * Schedules one-shot alarms through the system alarm service. Each alarm fires at a wall-clock
 * time and can wake the device, and each method picks the most precise call the running Android
 * version offers.
 */
package valnonix.apps.device;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class AlarmScheduler {
    private AlarmManager alarmManager;

    public AlarmScheduler(Context context) {
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void scheduleExact(long triggerAtMillis, PendingIntent operation) {
        // From KitKat on, plain set() may be batched and delayed by the system, so setExact is
        // needed to fire on time; older versions deliver set() at the requested time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        } else {
            this.alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        }
    }

    public void scheduleExactWhileIdle(long triggerAtMillis, PendingIntent operation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setExactAndAllowWhileIdle also fires while the device is in Doze idle. Before
            // Marshmallow there is no idle mode, so the exact path is enough.
            this.alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        } else {
            scheduleExact(triggerAtMillis, operation);
        }
    }
}
