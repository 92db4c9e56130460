/*
 * Creates a new ForegroundNotificationProvider for the given context on each call and keeps no
 * state of its own.
 */
package valnonix.apps.vd.dm.notification;

import android.content.Context;

public class ForegroundNotificationProviderFactory {

    public static ForegroundNotificationProvider create(Context context) {
        return new ForegroundNotificationProvider(context);
    }

}
