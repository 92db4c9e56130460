/*
 * Reads the last sticky battery broadcast on each call to tell whether the device is plugged in
 * and what percent of charge it has. shouldWaitForCharge combines the two and is true only when
 * the device is unplugged and below the threshold from Settings. When no broadcast or no extras
 * are available, a fallback bundle reports full charge on AC power, so the checks then never ask
 * to wait.
 */
package valnonix.apps.vd.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.Settings;

public class BatteryStatus {

    /**
     * Power sources that count as plugged in. Wireless is added only on API 17 and above, where
     * that constant exists.
     */
    private static final List<Integer> pluggedTypes = buildPluggedTypes();

    private static List<Integer> buildPluggedTypes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Arrays.asList(BatteryManager.BATTERY_PLUGGED_AC,
                    BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_PLUGGED_WIRELESS);
        } else {
            return Arrays.asList(BatteryManager.BATTERY_PLUGGED_AC,
                    BatteryManager.BATTERY_PLUGGED_USB);
        }
    }

    public static boolean isPluggedIn() {
        Bundle battery = getBatteryBundle();

        // Defaults to -1 when the extra is absent, which matches no plugged type, so a missing
        // value reads as unplugged.
        int plugged = battery.getInt(BatteryManager.EXTRA_PLUGGED, -1);
        return pluggedTypes.contains(plugged);
    }

    public static int getLevel() {
        Bundle battery = getBatteryBundle();

        // Scales the raw level to a percent with integer math. For example, level 45 on scale 50
        // gives 45 * 100 / 50 = 90. A missing scale defaults to 1.
        return battery.getInt(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getInt(BatteryManager.EXTRA_SCALE, 1);
    }

    public static boolean isBatteryOk() {
        // True only when the level reaches the threshold, so a level below it counts as low.
        return getLevel() >= Settings.getBatteryThreshold();
    }

    public static boolean isBatteryLow() {
        return !isBatteryOk();
    }

    public static boolean shouldWaitForCharge() {
        return !isPluggedIn() && isBatteryLow();
    }


    private static Bundle getBatteryBundle() {
        Context context = getAppContext();
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky battery intent returns the last broadcast
        // without subscribing to later ones.
        Intent battery = context.registerReceiver(null, batteryFilter);

        Bundle res = battery != null ? battery.getExtras() : null;

        return res == null ? fallbackBundle() : res;
    }

    private static Bundle fallbackBundle() {
        Bundle res = new Bundle();
        res.putInt(BatteryManager.EXTRA_LEVEL, 100);
        res.putInt(BatteryManager.EXTRA_SCALE, 100);
        res.putInt(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);

        return res;
    }

    private static Context getAppContext() {
        return MyApplication.getInstance();
    }
}
