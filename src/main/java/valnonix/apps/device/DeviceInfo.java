/*
 * Answers questions about the device: whether the tablet resource flag is set, and how much total
 * RAM it has. A device counts as low-end only because of its RAM.
 */
package valnonix.apps.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;

import valnonix.apps.common.AppResources;

public class DeviceInfo {
    private ActivityManager activityManager;
    private Resources resources;

    public DeviceInfo(Context context) {
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.resources = context.getResources();
    }

    public boolean isTablet() {
        // The answer comes from a boolean resource, so it depends on which resource configuration
        // the system picks for this device.
        return this.resources.getBoolean(AppResources.bool.isTablet);
    }

    public long getTotalMemory() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        this.activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    public boolean isLowRamDevice() {
        // totalMem is in bytes, so 1073741824 (2^30) is one GiB. A device with exactly that much
        // RAM counts as low-RAM.
        return getTotalMemory() <= 1073741824;
    }

    public boolean isLowEndDevice() {
        return isLowRamDevice();
    }
}
