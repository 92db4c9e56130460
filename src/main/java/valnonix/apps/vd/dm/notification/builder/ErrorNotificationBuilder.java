/*
 * Error notification variant for releases without channels: it creates a Notification.Builder from
 * the context alone and has no channel to prepare.
 */
package valnonix.apps.vd.dm.notification.builder;

import android.app.Notification;
import android.content.Context;

public class ErrorNotificationBuilder extends AbstractErrorNotificationBuilder {
    
    public ErrorNotificationBuilder(Context context) {
        super(context);
    }

    @Override
    protected Notification.Builder createNotificationBuilder() {
        return new Notification.Builder(getContext());
    }

    @Override
    protected void prepareChannel() {}

}
