/*
 * Persists three pieces of filter state under fixed names with an ".adb_ser" suffix: a version
 * number, a raw byte blob of filter contents and a list of URL strings. The version and blob use
 * the base byte helpers, with 6291456 as their read limit. The URL list is written with Java
 * object serialization straight to the context's file streams. Every load falls back to an empty
 * result on a missing file or an error.
 */
package valnonix.apps.vd.cache;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.application.MyApplication;

public class SerializedCache extends BaseFileCache {

    private final static String TAG = "SerializedCache";

    public SerializedCache() {
        super(MyApplication.getInstance(),
              ".adb_ser",
              6291456,
              TAG);
    }

    // ================================
    // Serialized version
    // ================================

    public void saveVersion(long version) {
        // Stores the version as exactly eight bytes in ByteBuffer's default big-endian order,
        // which loadVersion reads back in the same order.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(version);
        saveBytes("serialized_version", buffer.array());
    }

    public long loadVersion() {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.put(loadBytes("serialized_version"));
        ((Buffer) buffer).flip();
        return buffer.getLong();
    }

    public boolean hasVersion() {
        return exists("serialized_version");
    }

    public void deleteVersion() {
        deleteFile("serialized_version");
    }

    // ================================
    // Serialized filter contents
    // ================================

    public void saveFilters(byte[] data) {
        saveBytes("serialized_filters", data);
    }

    public byte[] loadFilters() {
        return loadBytes("serialized_filters");
    }

    public boolean hasFilters() {
        return exists("serialized_filters");
    }

    public void deleteFilters() {
        deleteFile("serialized_filters");
    }

    // ================================
    // Serialized filter urls
    // ================================

    public void saveFilterUrls(List<String> urls) {
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(fileName("serialized_filters_urls"), Context.MODE_PRIVATE);
            // The whole list is written as one serialized object, so loadFilterUrls reads it back
            // with a single readObject call.
            new ObjectOutputStream(fos).writeObject(urls);
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Can't save serialized filter urls", e);
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public List<String> loadFilterUrls() {
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(fileName("serialized_filters_urls"));
            return (List<String>)new ObjectInputStream(fis).readObject();
        } catch (FileNotFoundException e) {
            // A missing file yields a new empty list, the same fallback used after a logged read
            // error.
            return new ArrayList<>();
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Can't load serialized filter urls", e);
            return new ArrayList<>();
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public void deleteFilterUrls() {
        deleteFile("serialized_filters_urls");
    }
}
