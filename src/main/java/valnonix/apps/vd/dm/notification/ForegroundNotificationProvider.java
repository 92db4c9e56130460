/*
 * Builds the notification shown while the download service runs in the foreground, on a
 * low-importance channel that it registers before first use. build first makes sure the channel
 * exists, then creates a Notification.Builder on the same channel ID, titled from a string
 * resource and opening the download view when tapped. The channel-based constructor and
 * NotificationChannel need API 26, so this class is only usable on Android O and later.
 */
package valnonix.apps.vd.dm.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import valnonix.apps.vd.R;
import valnonix.apps.vd.dm.notification.builder.PendingIntents;

@TargetApi(26)
public class ForegroundNotificationProvider {

    /**
     * Static, so once any instance has registered the channel, later instances skip the
     * registration.
     */
    private static boolean channelCreated = false;

    private Context context;

    public ForegroundNotificationProvider(Context context) {
        this.context = context;
    }

    public Notification build() {
        createChannel();

        // This channel ID must match the one given to the NotificationChannel in createChannel.
        Notification.Builder builder = new Notification.Builder(context, "SERVICE_FOREGROUND_CHANNEL_ID")
                .setSmallIcon(R.drawable.ic_stat_notify_foreground_service)
                .setContentTitle(context.getString(R.string.notificationDownloadServiceText))
                .setContentIntent(PendingIntents.getDownloadViewIntent(context));

        return builder.build();
    }

    private void createChannel() {
        if (channelCreated) return;

        NotificationChannel channel = new NotificationChannel(
                "SERVICE_FOREGROUND_CHANNEL_ID",
                context.getString(R.string.notificationDownloadServiceChannelName),
                NotificationManager.IMPORTANCE_LOW
        );
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setShowBadge(false);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        channelCreated = true;
    }

}
