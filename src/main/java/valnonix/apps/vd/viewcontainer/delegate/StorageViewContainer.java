/*
 * Lazily wraps a PathViewContainer for one storage path, and uses the download directory root when
 * none is given. setPath records the new path for later creation and, once the container exists,
 * also navigates it there.
 */
package valnonix.apps.vd.viewcontainer.delegate;

import android.support.v7.app.AppCompatActivity;

import valnonix.apps.a.ui.ToolbarHolder;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.viewcontainer.PathViewContainer;
import valnonix.apps.vd.viewcontainer.ViewContainer;

public class StorageViewContainer extends DelegatingViewContainer {

    private AppCompatActivity activity;
    private ToolbarHolder toolbarHolder;
    /**
     * Null means the download directory root, and createContainer replaces it with that root when
     * building.
     */
    private String path;
    private boolean mainStorage;


    public StorageViewContainer(AppCompatActivity a, ToolbarHolder t, boolean mainStorage) {
        this(a, t, null, mainStorage);
    }

    public StorageViewContainer(AppCompatActivity a, ToolbarHolder t, String path, boolean mainStorage) {
        activity = a;
        toolbarHolder = t;
        this.path = path;
        this.mainStorage = mainStorage;
    }


    /**
     * Before attach only the field changes, so the container starts at this path; after attach the
     * live container navigates instead.
     */
    public void setPath(String path) {
        this.path = path;
        if (isAttached()) {
            ((PathViewContainer) getContainer()).navigateTo(path);
        }
    }

    @Override
    protected ViewContainer createContainer() {
        if (path == null) {
            path = Settings.getDownloadDirectoryRoot();
        }
        return new PathViewContainer(activity, toolbarHolder, path, mainStorage);
    }

}
