/*
 * Reports whether Wi-Fi or mobile data is connected by asking ConnectivityManager about each
 * network type. Any exception during a check is logged and answered as not connected.
 */
package valnonix.apps.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import valnonix.apps.logging.Logger;

public class NetworkStatus {
    private static final String TAG = "NetworkStatus";

    private ConnectivityManager connectivityManager;

    public NetworkStatus(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isOnline() {
        // Only these two types count, so a device online through another type, such as Ethernet,
        // reports false.
        return isWifiConnected() || isMobileConnected();
    }

    public boolean isWifiConnected() {
        try {
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // getNetworkInfo returns null on a device without this network type; the resulting
            // NullPointerException lands in the catch and gives false.
            return wifiInfo.isConnected();
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Can't check connection status", e);
            return false;
        }
    }

    public boolean isMobileConnected() {
        try {
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            return mobileInfo.isConnected();
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Can't check connection status", e);
            return false;
        }
    }
}
