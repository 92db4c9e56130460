/*
 * Finish notification variant for API 26 and later, posting to its own finish channel. On each
 * build, prepareChannel registers that channel unless this class already has, at default
 * importance with vibration and a badge, and createNotificationBuilder targets the same channel ID
 * so the two stay in step.
 */
package valnonix.apps.vd.dm.notification.builder;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import valnonix.apps.device.Vibrate;
import valnonix.apps.vd.R;

public class FinishNotificationChannelBuilder extends AbstractFinishNotificationBuilder {

    /**
     * Static per class, so it tracks only this channel; the error and progress builders keep their
     * own flags.
     */
    private static boolean channelCreated = false;

    public FinishNotificationChannelBuilder(Context context) {
        super(context);
    }

    @TargetApi(26)
    @Override
    protected Notification.Builder createNotificationBuilder() {
        // Must match the channel ID registered in ensureChannel.
        return new Notification.Builder(getContext(), "DOWNLOAD_FINISH_CHANNEL_ID");
    }

    @Override
    protected void prepareChannel() {
        ensureChannel();
    }

    @TargetApi(26)
    private void ensureChannel() {
        if (channelCreated) return;

        NotificationChannel channel = new NotificationChannel(
                "DOWNLOAD_FINISH_CHANNEL_ID",
                getContext().getString(R.string.notificationDownloadFinishedChannelName),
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
