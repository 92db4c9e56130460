/*
 * Picks the error notification builder for the running Android version: the channel-based builder
 * on API 26 (O) and later, which registers its own channel, and the plain channel-less builder on
 * older releases.
 */
package valnonix.apps.vd.dm.notification;

import android.content.Context;
import android.os.Build;

import valnonix.apps.vd.dm.notification.builder.ErrorNotificationBuilder;
import valnonix.apps.vd.dm.notification.builder.ErrorNotificationChannelBuilder;

public class NotificationBuilderFactory {

    public static NotificationBuilder createBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new ErrorNotificationChannelBuilder(context);
        } else {
            return new ErrorNotificationBuilder(context);
        }
    }

}
