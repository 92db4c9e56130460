/*
 * The shared contract for the per-API-level storage providers that VolumeProviderFactory selects
 * and StorageFacade delegates to. Paths are passed in and returned as plain strings.
 */
package valnonix.apps.storage.volume;

import java.util.List;

public interface StorageVolumes {

    void refresh();

    String getPrimaryPath();

    List<String> getAllPaths();

    String toRootPath(String path);

    boolean hasStorageDirs();

    boolean isRemovable(String filename);

    boolean isAccessible(String filename);

    boolean isSecondary(String filename);

    boolean hasMultipleStorageDirs();

    boolean isStorageMounted();
}
