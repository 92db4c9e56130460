/*
 * Forwards every storage-volume query to the StorageVolumes implementation that
 * VolumeProviderFactory picks for the running Android version, so callers don't depend on the API
 * level. It keeps no state of its own beyond that one implementation.
 */
package valnonix.apps.storage;

import android.content.Context;

import java.util.List;

import valnonix.apps.storage.volume.StorageVolumes;
import valnonix.apps.storage.volume.VolumeProviderFactory;

public class StorageFacade {

    private StorageVolumes volumes;

    public StorageFacade(Context context) {
        // The implementation is chosen once, here. refresh does not choose a new one.
        volumes = VolumeProviderFactory.create(context);
    }

    public boolean hasStorageDirs() {
        return volumes.hasStorageDirs();
    }

    public void refresh() {
        volumes.refresh();
    }

    public String getPrimaryPath() {
        return volumes.getPrimaryPath();
    }

    public List<String> getAllPaths() {
        return volumes.getAllPaths();
    }

    public String toRootPath(String path) {
        return volumes.toRootPath(path);
    }

    public boolean hasMultipleStorageDirs() {
        return volumes.hasMultipleStorageDirs();
    }

    public boolean isAccessible(String path) {
        return volumes.isAccessible(path);
    }

    public boolean isRemovable(String path) {
        return volumes.isRemovable(path);
    }

    public boolean isSecondary(String path) {
        return volumes.isSecondary(path);
    }

    public boolean isStorageMounted() {
        return volumes.isStorageMounted();
    }
}
