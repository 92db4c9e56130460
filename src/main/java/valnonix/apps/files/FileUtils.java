/*
 * Static helpers for files and paths. The string helpers split paths on the platform separator and
 * on the last dot without touching the file system. exists, listFiles, uniqueFile and the
 * directory checks query it through java.io.File.
 */
package valnonix.apps.files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valnonix.apps.logging.Logger;

public class FileUtils {
    private static final String TAG = "FileUtils";
    public static final String SEPARATOR = System.getProperty("file.separator");

    private FileUtils() {}

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static long fileLength(String path) {
        File file = new File(path);
        return file.exists() ? file.length() : 0;
    }

    public static void renameFile(File fromFile, File toFile) throws IOException {
        // renameTo only returns false, without a reason, so the IOException carries a generic
        // message.
        if (!fromFile.renameTo(toFile)) {
            throw new IOException("Can't rename, unknown file error");
        }
    }

    public static List<File> listFiles(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null for a non-directory or on an I/O error, which yields a new empty
        // list; otherwise the result is a fixed-size list backed by the array, on which add
        // throws.
        return files == null ? new ArrayList<File>() : Arrays.asList(files);
    }

    public static List<File> listFiles(String path) {
        return listFiles(new File(path));
    }

    public static String truncateName(String fileName) {
        // Counts chars, not bytes, and may cut off the extension; a 260-char name keeps only its
        // first 250 chars.
        return fileName.length() > 250 ? fileName.substring(0, 250) : fileName;
    }

    public static String getFileName(String path) {
        int index = path.lastIndexOf(SEPARATOR);
        if (index != -1) {
            // Example: "/a/b.txt" gives "b.txt"; a path ending in the separator gives "", and one
            // without any separator is returned whole.
            return path.substring(index + SEPARATOR.length());
        } else {
            return path;
        }
    }

    public static String getBaseName(String path) {
        String fileName = getFileName(path);
        int index = fileName.lastIndexOf('.');
        // Strips only from the last dot: "x.tar.gz" gives "x.tar", and ".hidden" gives "".
        return index != -1 ? fileName.substring(0, index) : fileName;
    }

    public static String getLastPathSegment(String path) {
        // Ignores one trailing separator. Example: "/a/b/" gives end 4, the previous separator at
        // 2, start 3, and "b"; "/" gives "".
        int end  = path.endsWith(SEPARATOR) ? (path.length() - SEPARATOR.length()) : path.length() ;

        int start = path.lastIndexOf(SEPARATOR, end - 1);
        if (start != -1) {
            start++;
        } else {
            start = 0;
        }

        return path.substring(start, end);
    }

    public static String getParentPath(String child) {
        String separator = FileUtils.SEPARATOR;
        int end  = child.endsWith(FileUtils.SEPARATOR) ? (child.length() - FileUtils.SEPARATOR.length()) : child.length();

        int i = child.lastIndexOf(separator, end - 1);

        // i > 0 sends both a root child like "/a" (i is 0) and a name with no separator (i is -1)
        // to the separator; "/a/b/" gives "/a".
        if (i > 0) {
            return child.substring(0, i);
        } else {
            return separator;
        }
    }

    public static boolean hasExtension(String fileName) {
        return fileName.lastIndexOf('.') != -1;
    }

    public static String getExtension(String fileName) {
        int index = fileName.lastIndexOf('.');
        return index != -1 ? fileName.substring(index + 1) : "";
    }

    public static String addExtension(String fileName, String extension) {
        if (!hasExtension(fileName)) {
            fileName = extension.startsWith(".") ? fileName + extension : fileName + "." + extension;
        }

        return fileName;
    }

    /**
     * Only checks for existence and does not create the file. Example: if report.pdf exists,
     * report_1.pdf is tried, then report_2.pdf, up to report_1024.pdf, after which it throws.
     */
    public static File uniqueFile(String dirPath, String fileName) throws IOException {
        File file = new File(dirPath, fileName);

        if (!file.exists()) return file;

        int index = fileName.lastIndexOf('.');

        String baseName = index != -1 ? fileName.substring(0, index) : fileName;
        String extension = index != -1 ? fileName.substring(index) : "";

        for (int i = 1; i <= 1024; i++) {
            String uniqueName = String.format("%s_%d%s", baseName, i, extension);
            File uniqueFile = new File(dirPath, uniqueName);

            if (!uniqueFile.exists()) return uniqueFile;
        }

        throw new IOException("Unable to create unique filename for: " + new File(dirPath, fileName));
    }

    public static String withTrailingSeparator(String path) {
        if (!path.endsWith(SEPARATOR)) {
            path = path + SEPARATOR;
        }

        return path;
    }

    public static boolean isSeparator(String path) {
        return path.equals(SEPARATOR);
    }

    public static boolean isEmptyDirectory(String path) {
        File dir = new File(path);

        if (!dir.exists()) return true;
        // A missing path counts as empty, a regular file as not empty, and a directory whose list
        // is null as empty.
        if (!dir.isDirectory()) return false;

        String[] contents = dir.list();
        return contents == null || contents.length == 0;
    }

    public static boolean isSubDirectory(File child, File parent) {
        try {
            // Canonical paths resolve ".." and symbolic links, and the trailing separator keeps
            // "/data/app2" from matching parent "/data/app"; equal paths give false.
            String parentPath = withTrailingSeparator(parent.getCanonicalFile().getPath());
            String childPath = withTrailingSeparator(child.getCanonicalFile().getPath());

            return childPath.startsWith(parentPath) && !childPath.equals(parentPath);
        } catch (IOException e) {
            Logger.errorWithThrowable(TAG, "Exception in isSubDirectory", e);
        }

        return false;
    }

    public static boolean isSameOrSubDirectory(File child, File parent) {
        return isSubDirectory(child, parent) || child.getAbsolutePath().equals(parent.getAbsolutePath());
    }
}
