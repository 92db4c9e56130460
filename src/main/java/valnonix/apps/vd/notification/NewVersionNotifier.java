package valnonix.apps.vd.notification;

import android.content.Context;

import valnonix.apps.newapp.NewAppChecker;

public class NewVersionNotifier extends NewAppChecker {

    public NewVersionNotifier(Context appContext) {
        // Update notices are fetched from this endpoint by the base checker.
        super(appContext, "https://updates.example/notification/new_version_vd");
    }
}
