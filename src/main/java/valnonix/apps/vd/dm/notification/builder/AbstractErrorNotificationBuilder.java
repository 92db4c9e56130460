/*
 * Template for download error notifications, shared by the channel and channel-less variants.
 * Callers set title and text, then build checks both, lets the subclass prepare its channel, and
 * fills a subclass-created Notification.Builder with the error icon, the title, the text behind a
 * localized prefix, and a tap action that opens the download view and dismisses the notification.
 */
package valnonix.apps.vd.dm.notification.builder;

import android.app.Notification;
import android.content.Context;

import valnonix.apps.vd.R;
import valnonix.apps.vd.dm.notification.NotificationBuilder;

public abstract class AbstractErrorNotificationBuilder implements NotificationBuilder {

    private Context context;
    private String title;
    private String text;
    private String errorPrefix;

    public AbstractErrorNotificationBuilder(Context context) {
        this.context = context;
        // The prefix is read once here, and getFullText joins it to the text with a single space,
        // so a text of "timeout" becomes the prefix, a space, then "timeout".
        this.errorPrefix = context.getString(R.string.notificationDownloadErrorTextPrefix);
    }

    @Override
    public NotificationBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public NotificationBuilder setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public Notification build() {
        checkRequiredFields();
        // The channel must exist before the subclass builder posts to it, so preparation runs
        // right after validation and before the builder is created.
        prepareChannel();

        Notification.Builder builder = createNotificationBuilder()
                .setSmallIcon(getIconResource())
                .setContentTitle(title)
                .setContentText(getFullText())
                .setContentIntent(PendingIntents.getDownloadViewIntent(context))
                .setAutoCancel(true);

        return builder.build();
    }

    protected Context getContext() {
        return context;
    }

    protected abstract Notification.Builder createNotificationBuilder();

    protected abstract void prepareChannel();

    private void checkRequiredFields() {
        if (title == null) {
            throw new RuntimeException("Title not set in download error notification builder");
        }
        if (text == null) {
            throw new RuntimeException("Text not set in download error notification builder");
        }
    }

    private String getFullText() {
        return errorPrefix + " " + text;
    }

    private int getIconResource() {
        return R.drawable.ic_stat_notify_download_error;
    }

}
