/*
 * Template for the notification shown when a download finishes. Callers set only the title; build
 * rejects a missing title, has the subclass prepare its channel, then fills a subclass-created
 * Notification.Builder with the finished icon, fixed text from a resource, and a tap action that
 * opens the file view and removes the notification.
 */
package valnonix.apps.vd.dm.notification.builder;

import android.app.Notification;
import android.content.Context;

import valnonix.apps.vd.R;
import valnonix.apps.vd.dm.notification.SimpleNotificationBuilder;

public abstract class AbstractFinishNotificationBuilder implements SimpleNotificationBuilder {

    private Context context;
    private String title;

    public AbstractFinishNotificationBuilder(Context context) {
        this.context = context;
    }

    @Override
    public SimpleNotificationBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public Notification build() {
        checkRequiredFields();
        prepareChannel();

        Notification.Builder builder = createNotificationBuilder()
                .setSmallIcon(getIconResource())
                .setContentTitle(title)
                .setContentText(getText())
                .setContentIntent(PendingIntents.getFileViewIntent(context))
                .setAutoCancel(true);

        return builder.build();
    }

    protected Context getContext() {
        return context;
    }

    protected abstract Notification.Builder createNotificationBuilder();

    protected abstract void prepareChannel();

    private void checkRequiredFields() {
        // A null title fails fast with an unchecked exception rather than producing a notification
        // without a title.
        if (title == null) {
            throw new RuntimeException("Title not set in download finish notification builder");
        }
    }

    private String getText() {
        return context.getString(R.string.notificationDownloadFinishedText);
    }

    private int getIconResource() {
        return R.drawable.ic_stat_notify_download_finished;
    }

}
