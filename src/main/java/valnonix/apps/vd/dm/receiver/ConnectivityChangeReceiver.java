/*
 * Forwards every broadcast it receives to the download service as a connectivity change, without
 * reading the intent. Exceptions are caught and logged so none escapes onReceive.
 */
package valnonix.apps.vd.dm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.download.DownloadServiceClient;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    private static final String TAG = ConnectivityChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            new DownloadServiceClient().onConnectivityChange();
        } catch (Exception e) {
            Logger.error(TAG, "Exception while handling connectivity intent");
        }
    }
}
