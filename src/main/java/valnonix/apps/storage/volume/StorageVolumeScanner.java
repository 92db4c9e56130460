/*
 * Finds the app's external storage directories and derives volume paths from them. Files and media
 * dirs come from Context, with API-level fallbacks, and toRootPath trims each one at the
 * package-name segment. Secondary volumes come from /proc/mounts. From KitKat on, a usable mount
 * point is kept only if one of the app's later files dirs matches it; before KitKat, vold-backed
 * mounts on FAT or under /mnt are taken directly. Mount lists are sorted, and a failed read of
 * /proc/mounts gives an empty list instead of an error.
 */
package valnonix.apps.storage.volume;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import valnonix.apps.files.FileUtils;
import valnonix.apps.logging.Logger;

public class StorageVolumeScanner {
    private Context context;
    private final String packageSegment;
    /**
     * Compared with the first field of a /proc/mounts line. Mounts whose device name is in this
     * list are never treated as usable volumes.
     */
    private static List<String> ignoredFilesystems = Arrays.asList(
            "adb",
            "debugfs",
            "devpts",
            "none",
            "proc",
            "pstore",
            "rootfs",
            "selinuxfs",
            "sysfs",
            "tmpfs");

    public StorageVolumeScanner(Context context) {
        // Keeping the application context means the scanner holds no short-lived Activity. The
        // segment has separators on both sides, so only a whole path component matches the package
        // name.
        this.context = context.getApplicationContext();
        this.packageSegment = FileUtils.SEPARATOR + context.getPackageName() + FileUtils.SEPARATOR;
    }

    public String getPrimaryPath() {
        File file = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so this method can
        // return null.
        return file != null ? toRootPath(file.getAbsolutePath()) : null;
    }

    public String getMediaPath() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        // Returns only the first non-null media dir, untrimmed. getAllMediaPaths, by contrast,
        // collects and trims all of them.
        for (File dir : context.getExternalMediaDirs()) {
            if (dir != null) {
                return dir.getAbsolutePath();
            }
        }
        return null;
    }

    public List<String> getAllFilesPaths() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // The list can hold a single null entry when getPrimaryPath finds no storage.
            return Arrays.asList(getPrimaryPath());
        }

        List<String> result = new ArrayList<String>(8);

        // Null entries are skipped, so the result can be shorter than the array Android returns.
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null) {
                result.add(toRootPath(dir.getAbsolutePath()));
            }
        }

        return result;
    }

    /**
     * Returns true when any directory is null, meaning a volume is not currently available.
     */
    public boolean hasUnmountedFilesDirs() {
        File[] dirs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dirs = context.getExternalFilesDirs(null);
        } else {
            dirs = new File[] {context.getExternalFilesDir(null)};
        }

        return containsNull(dirs);
    }

    public List<String> getAllMediaPaths() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new ArrayList<String>();
        }

        List<String> result = new ArrayList<String>(8);

        for (File dir : context.getExternalMediaDirs()) {
            if (dir != null) {
                result.add(toRootPath(dir.getAbsolutePath()));
            }
        }

        return result;
    }

    public boolean hasUnmountedMedia() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        return containsNull(context.getExternalMediaDirs());
    }

    public List<String> getAllStoragePaths() {
        List<String> result = new ArrayList<String>(4);
        // The primary external storage path comes first, followed by the sorted secondary paths.
        result.add(Environment.getExternalStorageDirectory().getPath());
        result.addAll(getSecondaryStoragePaths());
        return result;
    }

    public List<String> getSecondaryStoragePaths() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
            getMatchedVolumes() : getMountedVolumes();
    }

    public boolean isSameVolume(String path1, String path2) {
        return FileUtils.isSameOrSubDirectory(new File(path1), new File(path2));
    }

    // Cuts the path right after the volume root, i.e. before "/<package name>/".
    public String toRootPath(String path) {

        int index = -1;
        int i = path.lastIndexOf(packageSegment);
        if (i != -1) {
            // Example: with package p.q and path /storage/sd/Android/data/p.q/files, the segment
            // /p.q/ starts at i. Then i plus the segment length minus one separator lands on the
            // slash after p.q, so the result is /storage/sd/Android/data/p.q. A path without the
            // segment is returned unchanged, and lastIndexOf means the last occurrence wins.
            index = i + packageSegment.length() - FileUtils.SEPARATOR.length();
        }
        return index != -1 ? path.substring(0, index) : path;
    }

    public void addDefaultPaths(List<String> paths) {
        // Only fills an empty list. A list that already holds paths is left as it is.
        if (!paths.isEmpty()) {
            return;
        }

        paths.addAll(getAllStoragePaths());
        paths.addAll(getAllMediaPaths());
    }

    private List<String> getMountedVolumes() {
        List<String> result = new ArrayList<String>(4);

        for (String line : readLines("/proc/mounts")) {
            if (isVoldMount(line)) {
                result.add(getMountPoint(line));
            }
        }

        Collections.sort(result);
        return result;
    }

    private List<String> getMatchedVolumes() {

        List<String> secondaryVolumes = getAllFilesPaths();
        List<String> result = new ArrayList<String>(4);

        for (String volume : getUsableVolumes()) {
            // Starting at 1 skips the first collected files path. A volume is added once for every
            // dir that matches it, so it can appear more than once.
            for (int i = 1; i < secondaryVolumes.size(); i++) {
                String dir = secondaryVolumes.get(i);
                if (isMatchingVolume(volume, dir)) {
                    result.add(volume);
                }
            }
        }

        Collections.sort(result);
        return result;
    }

    // Mount points from /proc/mounts that are neither pseudo filesystems, mapped devices,
    // system mounts nor the primary external storage.
    private List<String> getUsableVolumes() {

        List<String> result = new ArrayList<String>(4);

        for (String line : readLines("/proc/mounts")) {
            if (isUsableMount(line)) {
                result.add(getMountPoint(line));
            }
        }

        Collections.sort(result);
        return result;
    }

    private String getDeviceName(String line) {
        StringTokenizer st = new StringTokenizer(line, " ");
        return st.nextToken();
    }

    /**
     * A line such as "/dev/x /mnt/ext vfat rw 0 0" yields /mnt/ext. A line with fewer than two
     * tokens throws NoSuchElementException.
     */
    private String getMountPoint(String line) {
        StringTokenizer st = new StringTokenizer(line, " ");
        st.nextToken();
        return st.nextToken();
    }

    private boolean isPrimaryMount(String dir) {
        return Environment.getExternalStorageDirectory().getPath().equals(dir);
    }

    private boolean isUsableMount(String line) {

        String mountPoint = getMountPoint(line);
        // The device name must equal a listed name exactly, while /dev/mapper is matched anywhere
        // in the line.
        return !line.contains("/dev/mapper") &&
                !ignoredFilesystems.contains(getDeviceName(line)) &&
                !isSystemMount(mountPoint) &&
                !isPrimaryMount(mountPoint);
    }

    private boolean isVoldMount(String line) {
        String mountPoint = getMountPoint(line);
        // These are substring tests on the whole line, so vfat, exfat or /mnt anywhere in it
        // qualifies, including in the options field. The mount point itself is then checked
        // against system and primary mounts.
        return line.contains("/dev/block/vold")
                && (isFatFilesystem(line) || line.contains("/mnt"))
                && !line.contains("/dev/mapper")
                && !line.contains("tmpfs")
                && !isSystemMount(mountPoint)
                && !isPrimaryMount(mountPoint);
    }

    private boolean isMatchingVolume(String volume, String dir) {
        // The root mount "/" is never accepted as a matching volume.
        return !volume.equals(FileUtils.SEPARATOR) && isSameVolume(dir, volume);
    }

    private boolean isFatFilesystem(String line) {
        return line.contains("vfat") || line.contains("exfat");
    }

    private boolean isSystemMount(String dir) {
        // Prefix tests exclude the secure, asec and obb areas. The suffix test catches a
        // .android_secure directory at any depth.
        return dir.startsWith("/mnt/secure")
                || dir.startsWith("/mnt/asec")
                || dir.startsWith("/mnt/obb")
                || dir.endsWith("/.android_secure");
    }

    /**
     * Any error, including a missing file, is logged, and the lines read so far are returned,
     * possibly none. Close errors are ignored.
     */
    private List<String> readLines(String fileName) {
        List<String> result = new ArrayList<String>(32);

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(fileName));
            String line = null;

            while ((line = reader.readLine()) != null) {
                result.add(line);
            }

        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Exception: " + e.getMessage(), e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Android reports a currently unavailable volume as a null entry, which this detects.
     */
    private boolean containsNull(File[] dirs) {
        for (File dir : dirs) {
            if (dir == null) {
                return true;
            }
        }

        return false;
    }

    private final static String TAG = "StorageVolumeScanner";
}
