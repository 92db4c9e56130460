package valnonix.apps.vd.dm.engine.progress;

import valnonix.apps.progress.ProgressMath;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.db2.DownloadFileDb;
import valnonix.apps.vd.dm.model.DownloadItem;

/**
 * Works out progress figures for a download from its progress and maximum.
 */
public class DownloadSizeCalculator {

    /**
     * Returns the two values computed by ProgressMath.scaledProgress from the progress and the
     * maximum.
     */
    public static int[] getScaledProgress(DownloadItem item) {
        long[] progressAndMax = getProgressAndMax(item);
        return ProgressMath.scaledProgress(progressAndMax[0], progressAndMax[1]);
    }

    public static int getPercent(DownloadItem item) {
        int[] scaledProgress = getScaledProgress(item);
        return getPercent(scaledProgress[0], scaledProgress[1]);
    }

    /**
     * The result is whatever ProgressMath.percent returns for the two values.
     */
    public static int getPercent(long finishedSize, long totalSize) {
        return ProgressMath.percent(finishedSize, totalSize);
    }

    // Prefers the values tracked in the file database, falls back to the item's own values
    private static long[] getProgressAndMax(DownloadItem item) {
        DownloadFileDb fileDb = DaoProvider.getDownloadFileDao();
        if (fileDb.contains(item.getDownloadId())) {
            // The returned array must hold at least two entries, since getScaledProgress reads
            // indexes 0 and 1.
            return fileDb.countFinished(item.getDownloadId());
        } else {
            return new long[]{item.getDownloadedBytes(), item.getSize()};
        }
    }

}
