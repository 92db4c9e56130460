/*
 * Returns the progress notification builder for the running Android version: the channel-based one
 * from API 26 (O), which posts to a low-importance channel, and the channel-less one on older
 * releases.
 */
package valnonix.apps.vd.dm.notification;

import android.content.Context;
import android.os.Build;

import valnonix.apps.vd.dm.notification.builder.ProgressNotificationBuilder;
import valnonix.apps.vd.dm.notification.builder.ProgressNotificationChannelBuilder;

public class ProgressNotificationBuilderFactory {

    public static DownloadProgressNotificationBuilder create(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new ProgressNotificationChannelBuilder(context);
        } else {
            return new ProgressNotificationBuilder(context);
        }
    }

}
