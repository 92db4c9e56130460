/*
 * Fluent notification builder contract whose title and text setters return the builder for
 * chaining.
 */
package valnonix.apps.vd.dm.notification;

import android.app.Notification;

public interface NotificationBuilder {

    NotificationBuilder setTitle(String title);

    NotificationBuilder setText(String text);

    Notification build();

}
