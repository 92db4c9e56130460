/*
 * Keeps Android's MediaStore in step with file changes by scanning added files and deleting rows
 * for removed paths through the content resolver. Before scanning, each path is walked with a
 * FileTreeWalker and every file it reports is collected. The collected paths go to the
 * asynchronous system scanner, and its results are only logged. Scanning happens only while the
 * Enabler reports true, but removal always runs. Replacing a file scans the new path and then
 * deletes the old one.
 */
package valnonix.apps.mediastore;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.files.FileUtils;
import valnonix.apps.files2.FileTreeWalker;
import valnonix.apps.files.traversal.ContinueFileTraversal;
import valnonix.apps.files.traversal.FileTraversalListener;
import valnonix.apps.logging.Logger;

public class MediaScanner {
    private static final String TAG = "MediaScanner";

    /**
     * Targets the external Files table and matches on the DATA column either by exact value or by
     * a LIKE pattern.
     */
    private static MediaStoreQuery FILES_QUERY = new MediaStoreQuery(
            MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns.DATA);

    /**
     * Shared by all instances; it only logs whether each path received a MediaStore URI.
     */
    private static MediaScannerConnection.OnScanCompletedListener scanListener = new ScanListener();

    private Context context;
    private Enabler enabler;

    public MediaScanner(Context context, Enabler enabler) {
        this.context = context;
        this.enabler = enabler;
    }

    public void scanFile(String file) {
        scanFiles(new String[]{file});
    }

    public void scanFiles(String[] files) {
        if (enabler.isEnabled()) {
            // Passing null for the MIME types leaves type detection to the scanner.
            MediaScannerConnection.scanFile(context, collectFiles(files), null, scanListener);
        }
    }

    public void scanFileList(List<File> files) {
        scanFiles(toPaths(files));
    }

    public void removeFile(File file) {
        removePath(file.getAbsolutePath());
    }

    public void removePath(String removePath) {
        removeFromStore(removePath);
    }

    public void removeFiles(List<File> removeFiles) {
        for (File file : removeFiles) {
            removeFile(file);
        }
    }

    public void replaceFile(File removeFile, File addFile) {
        replacePath(removeFile.getAbsolutePath(), addFile.getAbsolutePath());
    }

    public void replacePath(String removePath, String addPath) {
        replaceInStore(removePath, addPath);
    }

    private void replaceInStore(String removePath, String addPath) {
        // scanFile returns before the scan finishes, so the new entry may appear after the old one
        // has been removed.
        scanFile(addPath);
        removeFromStore(removePath);
    }

    private void removeFromStore(String path) {
        try {
            // Null, empty and the bare root separator are refused, because a pattern delete on the
            // root would match every row beneath it.
            if (path != null && !path.isEmpty() && !path.equals(FileUtils.SEPARATOR)) {
                // For "/sdcard/Movies" the first delete matches that exact DATA value and the
                // second matches the pattern "/sdcard/Movies/%".
                deleteExact(path);
                deleteLike(path);
                Logger.debug(TAG, "Removed from MediaStore: " + path);
            } else {
                Logger.error(TAG, "removeFromStore - INVALID PATH: " + path);
            }
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Couldn't remove " + path + " because of exception", e);
        }
    }

    private void deleteExact(String path) {
        context.getContentResolver().delete(
                FILES_QUERY.getUri(), FILES_QUERY.getSelection(), new String[]{path});
    }

    // Removes every entry below the path, for when it is a directory
    private void deleteLike(String path) {
        String pathDir = withSeparator(path);
        context.getContentResolver().delete(
                FILES_QUERY.getUri(), FILES_QUERY.getSelectionLike(), new String[]{pathDir + "%"});
    }

    private String withSeparator(String path) {
        // Appends the separator only when it is missing, so the pattern ends with exactly one
        // separator and cannot match a sibling whose name merely starts with the same text.
        return path.endsWith(FileUtils.SEPARATOR) ? path : path + FileUtils.SEPARATOR;
    }

    private String[] collectFiles(String[] files) {
        // One collector spans all inputs, so the result lists each input's files in input order.
        FileCollector collector = new FileCollector();
        for (String file : files) {
            new FileTreeWalker(new File(file), collector).walk();
        }
        return toPaths(collector.getFiles());
    }

    private String[] toPaths(List<File> files) {
        String[] paths = new String[files.size()];
        for (int i = 0; i < files.size(); i++) {
            paths[i] = files.get(i).getAbsolutePath();
        }
        return paths;
    }

    /**
     * Records each file the walker reports and always tells the walker to continue.
     */
    private static class FileCollector extends ContinueFileTraversal {

        private List<File> files = new ArrayList<>();

        @Override
        public FileTraversalListener.TraversalResult onFile(File file) {
            files.add(file);
            return FileTraversalListener.TraversalResult.CONTINUE;
        }

        public List<File> getFiles() {
            return files;
        }
    }

    private static class ScanListener implements MediaScannerConnection.OnScanCompletedListener {
        @Override
        public void onScanCompleted(String path, Uri uri) {
            if (uri != null) {
                Logger.debug(TAG, "Added to MediaStore: " + path);
            } else {
                Logger.warn(TAG, "Failed to add to MediaStore: " + path);
            }
        }
    }

    private static class MediaStoreQuery {

        private Uri uri;
        private String selection;
        private String selectionLike;

        public MediaStoreQuery(Uri uri, String column) {
            this.uri = uri;
            this.selection = column + "=?";
            this.selectionLike = column + " LIKE ?";
        }

        public Uri getUri() {
            return uri;
        }

        public String getSelection() {
            return selection;
        }

        public String getSelectionLike() {
            return selectionLike;
        }
    }

    /**
     * Consulted on every scan request, so scanning can be switched on or off at runtime without
     * rebuilding the scanner.
     */
    public interface Enabler {
        boolean isEnabled();
    }
}
