package valnonix.apps.vd.notification;

import android.content.Context;

import valnonix.apps.newapp.NewAppChecker;
import valnonix.apps.vd.common.Settings;

public class NewVersionNotifier extends NewAppChecker {

    public NewVersionNotifier(Context appContext) {
        // Update notices are fetched from this endpoint by the base checker (its host as the
        // serverOverride setting says).
        super(appContext, Settings.withServerOverride("https://updates.example/notification/new_version_vd"));
    }
}
