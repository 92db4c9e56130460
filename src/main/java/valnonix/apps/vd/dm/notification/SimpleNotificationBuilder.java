/*
 * Fluent contract for a notification that needs only a title before building.
 */
package valnonix.apps.vd.dm.notification;

import android.app.Notification;

public interface SimpleNotificationBuilder {

    SimpleNotificationBuilder setTitle(String title);

    Notification build();

}
