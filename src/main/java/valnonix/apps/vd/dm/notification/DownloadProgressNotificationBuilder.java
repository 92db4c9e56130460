/*
 * Fluent builder contract for a download progress notification: each setter returns the builder
 * for chaining, and build turns the collected values into a Notification.
 */
package valnonix.apps.vd.dm.notification;

import android.app.Notification;

public interface DownloadProgressNotificationBuilder {

    DownloadProgressNotificationBuilder setTitle(String title);

    DownloadProgressNotificationBuilder setProgress(int progress);

    DownloadProgressNotificationBuilder setPending(boolean isPending);

    Notification build();

}
