/*
 * Fills the storage list with the scanner's storage paths and then appends the scanner's primary
 * path when it is not null, while the primary path it reports itself is always the platform's
 * external storage directory.
 */
package valnonix.apps.storage.provider;

import android.os.Environment;

import valnonix.apps.storage.volume.StorageVolumeScanner;

public class DefaultStorageProvider extends BaseStorageProvider
{
    public DefaultStorageProvider(StorageVolumeScanner scanner)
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
        // Returns early if the list already holds entries, so repeated calls cannot append the
        // same paths again.
        if (!storageDirs.isEmpty())
            return;

        storageDirs.addAll(getScanner().getAllStoragePaths());
        String primary = getScanner().getPrimaryPath();
        if (primary != null)
            storageDirs.add(primary);
    }
}
