/*
 * Chooses the download-finished notification builder by Android version: channel-based from API 26
 * (O), where channels are required, and the plain builder on older releases, both behind the
 * title-only contract.
 */
package valnonix.apps.vd.dm.notification;

import android.content.Context;
import android.os.Build;

import valnonix.apps.vd.dm.notification.builder.FinishNotificationBuilder;
import valnonix.apps.vd.dm.notification.builder.FinishNotificationChannelBuilder;

public class SimpleNotificationBuilderFactory {

    public static SimpleNotificationBuilder create(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new FinishNotificationChannelBuilder(context);
        } else {
            return new FinishNotificationBuilder(context);
        }
    }

}
