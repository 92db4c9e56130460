/*
 * Fills the storage list through the scanner's addDefaultPaths and picks the primary path by
 * permission. With storage permission granted, or with no media path from the scanner, the
 * platform's external storage directory is used; otherwise the scanner's media path is returned.
 */
package valnonix.apps.storage.provider;

import android.content.Context;
import android.os.Environment;

import valnonix.apps.device.permission.PermissionChecker;
import valnonix.apps.storage.volume.StorageVolumeScanner;

public class MarshmallowStorageProvider extends BaseStorageProvider
{
    private PermissionChecker permissionChecker;

    public MarshmallowStorageProvider(Context context, StorageVolumeScanner scanner)
    {
        super(scanner);
        this.permissionChecker = new PermissionChecker(context);
    }

    @Override
    public String getPrimaryPath()
    {
        String path = getScanner().getMediaPath();
        // The media path is fetched first so a null result can fall back to the external storage
        // directory even when the storage permission is missing.
        if (permissionChecker.hasStoragePermission() || path == null)
            return Environment.getExternalStorageDirectory().getPath();
        return path;
    }

    @Override
    protected void fillStorageDirs()
    {
        getScanner().addDefaultPaths(storageDirs);
    }

}
