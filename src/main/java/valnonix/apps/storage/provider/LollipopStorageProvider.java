/*
 * Leaves the choice of storage roots entirely to the scanner's addDefaultPaths, which appends into
 * the shared list, and reports the platform's external storage directory as the primary path.
 */
package valnonix.apps.storage.provider;

import android.os.Environment;

import valnonix.apps.storage.volume.StorageVolumeScanner;

public class LollipopStorageProvider extends BaseStorageProvider
{

    public LollipopStorageProvider(StorageVolumeScanner scanner)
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
        // No empty-list guard here; refresh only calls this while the list is empty.
        getScanner().addDefaultPaths(storageDirs);
    }

}
