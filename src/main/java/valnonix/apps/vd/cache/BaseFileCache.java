/*
 * Stores and reads named blobs as files in the app's private files directory. Each file name is
 * the given name plus the subclass's suffix, added in fileName. Subclasses fix the context,
 * suffix, read limit and log tag in the constructor, then call the protected helpers with bare
 * names. Failures are logged under the tag and swallowed: a failed save only logs, and a failed
 * load returns an empty array.
 */
package valnonix.apps.vd.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;

import valnonix.apps.io.StreamUtils;
import valnonix.apps.logging.Logger;

public abstract class BaseFileCache {

    protected Context context;
    private String suffix;
    private int maxSize;
    private String tag;

    public BaseFileCache(Context context,
                         String suffix,
                         int maxSize,
                         String tag) {
        this.context = context;
        this.suffix = suffix;
        this.maxSize = maxSize;
        this.tag = tag;
    }

    // ================================
    // Write/ read data from files
    // ================================

    protected void saveString(String filename, String data) {
        // Encodes with the platform default charset, the same one loadString decodes with.
        saveBytes(filename, data.getBytes());
    }

    protected void saveBytes(String filename, byte[] data) {
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any existing file of that name instead of appending to it.
            fos = context.openFileOutput(fileName(filename), Context.MODE_PRIVATE);
            StreamUtils.writeAll(fos, data);
        } catch (Exception e) {
            Logger.errorWithThrowable(tag, "Can't save data to filename: " + filename, e);
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    protected String loadString(String filename) {
        return new String(loadBytes(filename));
    }

    protected byte[] loadBytes(String filename) {
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(fileName(filename));

            // maxSize from the constructor is handed to readBytes as the limit for every load from
            // this cache.
            return StreamUtils.readBytes(fis, maxSize);
        } catch (FileNotFoundException e) {
            // A missing file is treated as empty and is not logged, unlike other read errors.
            return new byte[0];
        } catch (Exception e) {
            Logger.errorWithThrowable(tag, "Can't load data from filename: " + filename, e);
            return new byte[0];
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    protected boolean exists(String filename) {
        String[] files = context.fileList();
        if (files == null || files.length <= 0) return false;
        return Arrays.asList(files)
                .contains(fileName(filename));
    }

    protected long lastModifiedTime(String filename) {
        File file = new File(context.getFilesDir(), fileName(filename));
        // File.lastModified returns 0 when the file does not exist, so an absent entry reads as
        // time 0.
        return file.lastModified();
    }

    protected void deleteFile(String filename) {
        context.deleteFile(fileName(filename));
    }

    protected String fileName(String name) {
        return name + suffix;
    }
}
