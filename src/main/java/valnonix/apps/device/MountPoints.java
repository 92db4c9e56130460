/*
 * Finds out whether two files sit on the same mounted filesystem. It reads the process's mount
 * table once into a static list, and each file maps to the longest mount point that prefixes its
 * absolute path. The list is filled on first use and then shared by all later calls.
 */
package valnonix.apps.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.files.FileUtils;
import valnonix.apps.logging.Logger;

public class MountPoints {
    private static final String TAG = "MountPoints";
    /**
     * Filled by loadMountInfo only while it is empty, so entries are added once and then reused.
     */
    private static final List<String> mountPoints = new ArrayList<>(32);

    private MountPoints() {
    }

    public static boolean isSameMountPoint(File first, File second) {
        return getMountPoint(first).equals(getMountPoint(second));
    }

    // Longest known mount point that is a prefix of the file's path
    private static String getMountPoint(File file) {
        loadMountInfo();
        // The separator is both the fallback when no entry matches and the starting length that
        // any candidate must exceed.
        String result = FileUtils.SEPARATOR;
        // The path and every stored mount point go through the same withTrailingSeparator step.
        // With the separator at the end, "/data/" matches only inside that directory and not a
        // sibling such as "/database/". For "/storage/emulated/0/DCIM", the prefixes "/" and
        // "/storage/emulated/" both match, and the longer one wins.
        String absolutePath = FileUtils.withTrailingSeparator(file.getAbsolutePath());
        for (String mountPoint : mountPoints) {
            boolean startsWithMountPoint = absolutePath.startsWith(mountPoint);
            boolean moreSpecificResult = mountPoint.length() > result.length();
            if (startsWithMountPoint && moreSpecificResult) {
                result = mountPoint;
            }
        }
        return result;
    }

    private static void loadMountInfo() {
        BufferedReader reader = null;
        try {
            // If the table gave no usable line, the list stays empty and the file is read again on
            // the next call.
            if (mountPoints == null || mountPoints.size() <= 0) {
                reader = new BufferedReader(new FileReader("/proc/self/mountinfo"));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    String[] mountLineParts = line.split("\\s+");
                    // In /proc/self/mountinfo the fifth whitespace-separated field is the mount
                    // point. Lines with fewer than five fields are skipped.
                    if (4 < mountLineParts.length) {
                        String mountPoint = mountLineParts[4];
                        mountPoints.add(FileUtils.withTrailingSeparator(mountPoint));
                    }
                }
            }
        } catch (Exception e) {
            // If reading fails, the list keeps whatever was added before the failure, and lookups
            // fall back to the closest remaining match or the root separator.
            Logger.error(TAG, "Unable to initialize mount data because of exception: " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
