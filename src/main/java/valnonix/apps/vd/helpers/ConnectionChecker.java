/*
 * Answers network questions from a fresh NetworkStatus for the application on each call, and
 * combines them with the user's download interface setting.
 */
package valnonix.apps.vd.helpers;

import valnonix.apps.logging.Logger;
import valnonix.apps.network.NetworkStatus;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.common.Settings.DownloadInterface;

public class ConnectionChecker {

    private static final String TAG = "ConnectionChecker";

    private ConnectionChecker() {
        // static access only
    }


    public static boolean isOnline() {
        return getNetworkStatus().isOnline();
    }

    public static boolean isWifiConnected() {
        return getNetworkStatus().isWifiConnected();
    }

    public static boolean isMobileConnected() {
        return getNetworkStatus().isMobileConnected();
    }

    public static boolean isDownloadAllowed() {
        try {
            // Allowed only when the setting is ONLY_WIFI and wifi is connected, or ANY and some
            // network is online. Any other setting, or an exception while checking, yields false.
            DownloadInterface downloadInterface = Settings.getDownloadInterface();

            if (downloadInterface == DownloadInterface.ONLY_WIFI && isWifiConnected()) {
                return true;
            }

            if (downloadInterface == DownloadInterface.ANY && isOnline()) {
                return true;
            }
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Can't check connection status", e);
        }

        return false;
    }

    public static boolean isAnyNetworkAllowed() {
        // Looks only at the setting, not at the current connection.
        return Settings.getDownloadInterface() == DownloadInterface.ANY;
    }


    private static NetworkStatus getNetworkStatus() {
        return new NetworkStatus(MyApplication.getInstance());
    }
}
