/*
 * Finish notification variant for releases without channels: it builds from the context alone and
 * leaves prepareChannel empty.
 */
package valnonix.apps.vd.dm.notification.builder;

import android.app.Notification;
import android.content.Context;

public class FinishNotificationBuilder extends AbstractFinishNotificationBuilder {

    public FinishNotificationBuilder(Context context) {
        super(context);
    }

    @Override
    protected Notification.Builder createNotificationBuilder() {
        return new Notification.Builder(getContext());
    }

    @Override
    protected void prepareChannel() {}

}
