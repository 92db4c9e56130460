/*
 * Template for the ongoing notification shown while a download runs. Callers must set title,
 * progress and pending before build, which throws otherwise; build then prepares the subclass
 * channel and fills a subclass-created Notification.Builder whose text, bar value and
 * indeterminate flag are all derived from the pending flag and the percent.
 */
package valnonix.apps.vd.dm.notification.builder;

import android.app.Notification;
import android.content.Context;

import valnonix.apps.vd.R;
import valnonix.apps.vd.dm.notification.DownloadProgressNotificationBuilder;

public abstract class AbstractProgressNotificationBuilder implements DownloadProgressNotificationBuilder {

    private Context context;
    private String title;
    private String downloadingText;
    private String pendingText;
    /**
     * Boxed so that null means not yet set, which checkRequiredFields rejects; the value is read
     * as a percent of the bar maximum of 100.
     */
    private Integer progress;
    private Boolean pending;

    public AbstractProgressNotificationBuilder(Context context) {
        this.context = context;
        this.downloadingText = context.getString(R.string.notificationDownloadingText);
        this.pendingText = context.getString(R.string.downloadPending);
    }

    @Override
    public DownloadProgressNotificationBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public DownloadProgressNotificationBuilder setProgress(int progress) {
        this.progress = progress;
        return this;
    }

    @Override
    public DownloadProgressNotificationBuilder setPending(boolean isPending) {
        this.pending = isPending;
        return this;
    }

    @Override
    public Notification build() {
        checkRequiredFields();
        prepareChannel();

        // The bar maximum is fixed at 100, so the progress value is taken as a percent; setOngoing
        // keeps the notification from being swiped away while the download runs.
        Notification.Builder builder = createNotificationBuilder()
                .setSmallIcon(R.drawable.ic_stat_notify_download_progress)
                .setContentTitle(title)
                .setContentText(getText())
                .setProgress(100, getProgressValue(), isIndeterminate())
                .setOngoing(true)
                .setContentIntent(PendingIntents.getDownloadViewIntent(context));

        return builder.build();
    }

    protected Context getContext() {
        return context;
    }

    protected abstract Notification.Builder createNotificationBuilder();

    protected abstract void prepareChannel();

    private void checkRequiredFields() {
        if (title == null) {
            throw new RuntimeException("Title not set in download progress notification builder");
        }
        if (pending == null) {
            throw new RuntimeException("IsPending flag not set in download progress notification builder");
        }
        if (progress == null) {
            throw new RuntimeException("Percent progress not set in download progress notification builder");
        }
    }

    private String getText() {
        // Pending takes precedence over progress; otherwise 0 gives the bare downloading text, and
        // 42, for example, gives the downloading text followed by " (42%)".
        if (pending) {
            return pendingText;
        } else if (progress == 0) {
            return downloadingText;
        } else {
            return downloadingText + " (" + progress.toString() + "%)";
        }
    }

    private int getProgressValue() {
        // A pending download shows an empty determinate bar, whatever progress was set.
        return pending ? 0 : progress;
    }

    // Zero progress while actually downloading is shown as an indeterminate bar
    private boolean isIndeterminate() {
        return !pending && progress == 0;
    }

}
