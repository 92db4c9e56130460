/*
 * Static helpers that use StatFs to report a filesystem's block size, free bytes and total bytes
 * for a path. When the path can't be read, each public method logs an error and returns null
 * instead of throwing. Byte totals are BigInteger products of a block count and the block size.
 */
package valnonix.apps.storage;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.math.BigInteger;

import valnonix.apps.logging.Logger;

public class StorageStats {

    private StorageStats() {
    }

    public static Long getBlockSize(String fileName) {
        Long result = null;
        try {
            StatFs fs = new StatFs(fileName);
            result = getStatBlockSize(fs).longValue();
        } catch (Exception e) {
            Logger.error(TAG, "Unable to stat external memory: " +
                    Environment.getExternalStorageDirectory().getPath());
        }

        return result;
    }

    public static BigInteger getAvailableBytes(String fileName) {
        BigInteger result = null;
        try {
            StatFs fs = new StatFs(fileName);
            // BigInteger keeps the product exact. For example, 1,000,000 free blocks of 4096 bytes
            // give 4,096,000,000, more than an int can hold.
            result = getStatAvailableBlocks(fs).multiply(getStatBlockSize(fs));
        } catch (Exception e) {
            Logger.error(TAG, "Unable to stat external memory: " + fileName);
        }

        return result;
    }

    public static BigInteger getTotalBytes(String fileName) {
        BigInteger result = null;
        try {
            StatFs fs = new StatFs(fileName);
            result = getStatBlockCount(fs).multiply(getStatBlockSize(fs));
        } catch (Exception e) {
            Logger.error(TAG, "Unable to stat external memory: " + fileName);
        }

        return result;
    }

    private static BigInteger getStatAvailableBlocks(StatFs fs) {
        long result;
        // The long getters exist only from API 18. Older devices use the int getters, whose values
        // are widened to long here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            result = fs.getAvailableBlocksLong();
        } else {
            result = fs.getAvailableBlocks();
        }

        return BigInteger.valueOf(result);
    }

    private static BigInteger getStatBlockCount(StatFs fs) {
        long result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            result = fs.getBlockCountLong();
        } else {
            result = fs.getBlockCount();
        }

        return BigInteger.valueOf(result);
    }

    private static BigInteger getStatBlockSize(StatFs fs) {
        long result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            result = fs.getBlockSizeLong();
        } else {
            result = fs.getBlockSize();
        }

        return BigInteger.valueOf(result);
    }

    private static final String TAG = "StorageStats";
}
