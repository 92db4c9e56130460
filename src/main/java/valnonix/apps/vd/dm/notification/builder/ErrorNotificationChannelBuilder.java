/*
 * Error notification variant for API 26 and later, posting to a dedicated error channel. Before
 * each build, prepareChannel registers that channel at default importance with vibration and a
 * badge, unless this class has already done so, and the builder is created on the same channel ID.
 */
package valnonix.apps.vd.dm.notification.builder;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import valnonix.apps.device.Vibrate;
import valnonix.apps.vd.R;

public class ErrorNotificationChannelBuilder extends AbstractErrorNotificationBuilder {

    /**
     * Shared by all instances in the process, so the channel is registered on the first build and
     * skipped on later ones.
     */
    private static boolean channelCreated = false;

    public ErrorNotificationChannelBuilder(Context context) {
        super(context);
    }

    @TargetApi(26)
    @Override
    protected Notification.Builder createNotificationBuilder() {
        // This ID must equal the one given to the NotificationChannel in ensureChannel.
        return new Notification.Builder(getContext(), "DOWNLOAD_ERROR_CHANNEL_ID");
    }

    @Override
    protected void prepareChannel() {
        ensureChannel();
    }

    @TargetApi(26)
    private void ensureChannel() {
        if (channelCreated) return;

        NotificationChannel channel = new NotificationChannel(
                "DOWNLOAD_ERROR_CHANNEL_ID",
                getContext().getString(R.string.notificationDownloadErrorChannelName),
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.enableVibration(true);
        // The pattern waits 0 ms, then vibrates for the duration taken from Vibrate.
        channel.setVibrationPattern(new long[]{0, new Vibrate(getContext()).getDuration()});
        channel.setShowBadge(true);

        NotificationManager notificationManager = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        channelCreated = true;
    }

}
