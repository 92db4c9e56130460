/*
 * Chooses the user agent for outgoing requests. When the setting is not the default, the browser
 * user agent from Settings is read on each call. Otherwise a built-in string is picked once, by
 * whether the device is a tablet, and kept in a static field. Below API 19 the built-in value is
 * empty.
 */
package valnonix.apps.vd.useragent;

import android.os.Build;

import valnonix.apps.device.DeviceInfo;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.Settings;

public class UserAgentProvider {

    /**
     * Filled on first use and reused afterwards; it is never cleared.
     */
    private static String userAgent; // Nexus 4 or Nexus 7

    public static String getUserAgent() {
        if (!Settings.isDefaultUserAgent()) {
            return Settings.getBrowserUserAgent();
        } else {
            initUserAgent();
            return userAgent;
        }
    }

    private static void initUserAgent() {
        // A value already set, the empty one included, is kept, so the tablet check runs at most
        // once.
        if (userAgent != null) {
            return;
        }
        // Below KITKAT, the empty string is what gets cached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            DeviceInfo deviceInfo = new DeviceInfo(MyApplication.getInstance());
            boolean isTablet = deviceInfo.isTablet();
            userAgent = isTablet ?
                    "Mozilla/5.0 (Linux; U; Android 4.3; Google Nexus 7 Build/JLS36G) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30"
                    :
                    "Mozilla/5.0 (Linux; U; Android 4.3; Google Nexus 4 Build/JLS36G) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
        } else {
            userAgent = "";
        }
    }

}
