/*
 * Progress notification variant for API 26 and later. Each build first registers the progress
 * channel if this class has not done so yet, at low importance and without a badge, then creates
 * the Notification.Builder on that channel ID.
 */
package valnonix.apps.vd.dm.notification.builder;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import valnonix.apps.vd.R;

public class ProgressNotificationChannelBuilder extends AbstractProgressNotificationBuilder {

    private static boolean channelCreated = false;

    public ProgressNotificationChannelBuilder(Context context) {
        super(context);
    }

    @TargetApi(26)
    @Override
    protected Notification.Builder createNotificationBuilder() {
        return new Notification.Builder(getContext(), "DOWNLOAD_PROGRESS_CHANNEL_ID");
    }

    @Override
    protected void prepareChannel() {
        ensureChannel();
    }

    @TargetApi(26)
    private void ensureChannel() {
        // The static flag skips re-registration; it is set only after createNotificationChannel
        // returns, so an exception thrown during registration leaves it false and a later build
        // tries again.
        if (channelCreated) return;

        NotificationChannel channel = new NotificationChannel(
                "DOWNLOAD_PROGRESS_CHANNEL_ID",
                getContext().getString(R.string.notificationDownloadingChannelName),
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setShowBadge(false);

        NotificationManager notificationManager = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        channelCreated = true;
    }

}
