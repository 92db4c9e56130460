/*
 * Keeps one lazily built list of storage root directories and answers volume questions about paths
 * against it, leaving each subclass to decide which directories go into the list. Each list-based
 * query first calls refresh, which fills the list through the subclass's fillStorageDirs only
 * while it is empty, so the list is built once and then reused. Whether two paths share a volume
 * is always decided by the scanner's isSameVolume. The accessibility and mount checks widen their
 * search to app files paths from API 19 and to media paths from API 21.
 */
package valnonix.apps.storage.provider;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.files.FileUtils;
import valnonix.apps.logging.Logger;
import valnonix.apps.storage.volume.StorageVolumeScanner;
import valnonix.apps.storage.volume.StorageVolumes;
import valnonix.apps.thread.MainThreadChecker;

public abstract class BaseStorageProvider implements StorageVolumes
{
    private static final String TAG = "BaseStorageProvider";

    private StorageVolumeScanner scanner;
    /**
     * Filled by subclasses through fillStorageDirs and left protected so they can append to it
     * directly; refresh treats an empty list as not yet built.
     */
    protected List<String> storageDirs = new ArrayList<>(8);
    /**
     * Secondary volume paths, fetched from the scanner on the first isSecondary call and reused
     * for every later call.
     */
    private List<String> extraPaths;
    /**
     * Subset of storageDirs that File.canWrite accepts, gathered once right after the list is
     * filled.
     */
    private List<String> writableDirs = new ArrayList<>(8);

    public BaseStorageProvider(StorageVolumeScanner scanner)
    {
        this.scanner = scanner;
    }

    @Override
    public boolean hasStorageDirs()
    {
        return storageDirs.size() > 0;
    }

    @Override
    public synchronized void refresh()
    {
        if (!hasStorageDirs())
        {
            if (MainThreadChecker.isOnMainThread())
                Logger.error(TAG, "!!! refresh on UI thread - possible ANR !!!");

            if (storageDirs.isEmpty())
                fillStorageDirs();
            if (writableDirs.isEmpty())
                collectWritableDirs();

            Logger.debug(TAG, "BaseStorageProvider init");
        }
    }

    @Override
    public List<String> getAllPaths()
    {
        refresh();
        return storageDirs;
    }

    @Override
    public String toRootPath(String filePath)
    {
        refresh();

        // the longest matching storage dir wins
        String result = FileUtils.SEPARATOR;
        for (String dir : storageDirs)
        {
            if (dir.length() > result.length() && scanner.isSameVolume(filePath, dir))
                result = dir;
        }
        return result;
    }

    @Override
    public boolean hasMultipleStorageDirs()
    {
        refresh();
        return storageDirs.size() > 1;
    }

    @Override
    public boolean isAccessible(String path)
    {
        String primary = scanner.getPrimaryPath();
        // A path counts as accessible when it shares a volume with the primary path, or, on newer
        // releases, with any app files path or media path; anything else yields false.
        if (primary != null && scanner.isSameVolume(path, primary))
            return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            for (String filesDir : scanner.getAllFilesPaths())
            {
                if (scanner.isSameVolume(path, filesDir))
                    return true;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            for (String mediaDir : scanner.getAllMediaPaths())
            {
                if (scanner.isSameVolume(path, mediaDir))
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean isRemovable(String path)
    {
        // Defined only as the negation, so any path not found accessible is reported removable.
        return !isAccessible(path);
    }

    @Override
    public boolean isSecondary(String path)
    {
        if (null == extraPaths)
        {
            extraPaths = scanner.getSecondaryStoragePaths();
        }
        for (String extraPath : extraPaths)
        {
            if (scanner.isSameVolume(path, extraPath))
                return true;
        }
        return false;
    }

    @Override
    public boolean isStorageMounted()
    {
        String status = Environment.getExternalStorageState();
        // The checks run in order and the first failing one returns false: an unmounted or shared
        // external state, no primary path, then on newer releases any unmounted files dir or media
        // volume.
        if (status.equals(Environment.MEDIA_UNMOUNTED) || status.equals(Environment.MEDIA_SHARED))
        {
            return false;
        }
        if (scanner.getPrimaryPath() == null)
        {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            if (scanner.hasUnmountedFilesDirs())
                return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (scanner.hasUnmountedMedia())
                return false;
        }
        return true;
    }

    protected StorageVolumeScanner getScanner()
    {
        return scanner;
    }

    protected abstract void fillStorageDirs();

    private void collectWritableDirs()
    {
        for (String dir : storageDirs)
        {
            if (new File(dir).canWrite())
                writableDirs.add(dir);
        }
    }
}
