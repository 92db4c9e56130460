/*
 * Fills the storage list with the scanner's storage paths followed by its app-specific files
 * paths, and reports the platform's external storage directory as the primary path.
 */
package valnonix.apps.storage.provider;

import android.os.Environment;

import valnonix.apps.storage.volume.StorageVolumeScanner;

public class KitKatStorageProvider extends BaseStorageProvider
{

    public KitKatStorageProvider(StorageVolumeScanner scanner)
    {
        super(scanner);
    }

    @Override
    public String getPrimaryPath()
    {
        return Environment.getExternalStorageDirectory().getPath();
    }

    @Override
    protected void fillStorageDirs()
    {
        // Guard against a second fill appending duplicates when the list is already populated.
        if (!storageDirs.isEmpty())
            return;

        storageDirs.addAll(getScanner().getAllStoragePaths());
        storageDirs.addAll(getScanner().getAllFilesPaths());
    }

}
