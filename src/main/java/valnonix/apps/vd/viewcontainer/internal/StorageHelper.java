package valnonix.apps.vd.viewcontainer.internal;

import android.view.View;

import valnonix.apps.storage.StorageFacade;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.Settings;

public class StorageHelper {

    public static void showStorageNotMounted(final MessageView view) {
        // Dismissing is remembered in Settings and the view is rebuilt so it can drop the message.
        view.showCancelMessage(R.string.storageNotMountedMsg, R.id.cancelButton, new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                Settings.markStorageNotMountedMsgCancelled();
                view.reset();
            }
        });
    }

    /**
     * True only while the message has not been dismissed and the facade reports the storage as not
     * mounted.
     */
    public static boolean isStorageUnusable() {
        return !Settings.isStorageNotMountedMsgCancelled()
                && !new StorageFacade(MyApplication.getInstance()).isStorageMounted();
    }
}
