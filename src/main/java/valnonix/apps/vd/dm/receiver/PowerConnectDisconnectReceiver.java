/*
 * Turns power-connected and power-disconnected broadcasts into charging-state calls on the
 * download service. Other actions and a null action are ignored, and any exception is logged
 * instead of escaping onReceive.
 */
package valnonix.apps.vd.dm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.download.DownloadServiceClient;

public class PowerConnectDisconnectReceiver extends BroadcastReceiver {
    private static final String TAG = PowerConnectDisconnectReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getAction() == null)
                return;

            // Connected maps to true and disconnected to false.
            if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED))
                new DownloadServiceClient().onBatteryChargingChanged(true);
            else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED))
                new DownloadServiceClient().onBatteryChargingChanged(false);

        } catch (Exception e) {
            Logger.error(TAG, "Exception while handling power intent");
        }
    }
}
