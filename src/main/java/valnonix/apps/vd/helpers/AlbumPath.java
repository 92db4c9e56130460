/*
 * Builds the absolute path of the app's album folder by joining the primary storage path from
 * StorageFacade with the localized album name from the string resources.
 */
package valnonix.apps.vd.helpers;

import java.io.File;

import valnonix.apps.storage.StorageFacade;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;

public class AlbumPath {

    public static String getAlbumDirectory() {
        String root = new StorageFacade(MyApplication.getInstance()).getPrimaryPath();
        return new File(root, getDefaultAlbumName()).getAbsolutePath();
    }

    private static String getDefaultAlbumName() {
        return MyApplication.getInstance().getString(R.string.applicationDefaultAlbumName);
    }

}
