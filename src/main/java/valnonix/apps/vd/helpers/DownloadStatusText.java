/*
 * Builds the status, progress and speed text and the status color for one download row. Status
 * text is decided first by the item's running state and downloaded bytes, then by its
 * DownloadManager status. For any other status, the waiting flags are checked before falling back
 * to a failure message from DownloadErrorMessages.
 */
package valnonix.apps.vd.helpers;

import android.app.DownloadManager;

import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.db2.DownloadFileDb;
import valnonix.apps.vd.dm.model.DownloadItem;

public class DownloadStatusText {

    /**
     * Looked up once at class initialization, so these keep the language in force at that time.
     */
    private final static String failedText = getString(R.string.downloadFailed);
    private final static String pausedText = getString(R.string.downloadPaused);
    private final static String pendingText = getString(R.string.downloadPending);
    private final static String runningText = getString(R.string.downloadRunning);
    private final static String successfulText = getString(R.string.downloadSuccessful);


    /**
     * Multi-file downloads with tag rows show a files-done count; others show bytes alone when
     * the size is unknown, or progress against the size.
     */
    public static String getProgressText(DownloadItem item) {
        DownloadFileDb dao = DaoProvider.getDownloadFileDao();
        // Queries the database on every call: one lookup, plus a count when rows exist. Calling
        // this for each row of a list repeats that work.
        if (dao.contains(item.getDownloadId())) {
            long[] finishedStat = dao.countFinished(item.getDownloadId());
            // countFinished is read as the completed count at index 0 and the total at index 1.
            // With 3 of 12 done, the text reads 3/12, the files label, and the percent from
            // DownloadSizeCalculator.
            return SizeFormatter.formatFilesProgress(finishedStat[0], finishedStat[1]);
        }

        return item.isSizeUnknown() ? SizeFormatter.formatSizeWithUnit(item.getDownloadedBytes())
                : SizeFormatter.formatProgressPercent(
                        item.getDownloadedBytes(), item.getSize());
    }

    public static String getSpeedText(DownloadItem item) {
        // Speed shows only for a running item with a positive speed; otherwise the text is
        // empty.
        if (item.isRunning() && item.getSpeed() > 0) {
            return SizeFormatter.formatSpeed(item.getSpeed());
        }

        return "";
    }

    public static String getStatusText(DownloadItem item) {
        // Checked before the switch, so a running item that has received no bytes yet reads as
        // pending rather than running.
        if (item.isRunning() && item.getDownloadedBytes() == 0) {
            return pendingText;
        }

        switch (item.getStatus()) {
            case DownloadManager.STATUS_PENDING:
                return pendingText;
            case DownloadManager.STATUS_PAUSED:
                return pausedText;
            case DownloadManager.STATUS_RUNNING:
                return runningText;
            case DownloadManager.STATUS_SUCCESSFUL:
                return successfulText;
            default:
                // Failed and any unlisted status land here, so an item that is waiting shows its
                // waiting reason instead of a failure.
                return getErrorText(item);
        }
    }

    private static String getErrorText(DownloadItem item) {
        if (item.isWaitingForConnection()) {
            return DownloadErrorMessages.getWaitingForConnectionMessage();
        }

        if (item.isWaitingForCharge()) {
            return DownloadErrorMessages.getBatteryLowMessage();
        }

        if (item.isWaitingForStorageAccess()) {
            return DownloadErrorMessages.getNoStorageAccessMessage();
        }

        // Joins the failed label and the code's message with a dash. For example, status code 2000
        // gives the failed label, a dash, then the timeout message.
        return String.format("%s - %s", failedText, DownloadErrorMessages.getErrorMessage(item.getStatusCode()));
    }

    public static int getStatusColor(DownloadItem item) {
        // Unlike getStatusText, this looks only at the status, not at the downloaded bytes or the
        // waiting flags. The result is a color resource id that the caller still has to resolve.
        switch (item.getStatus()) {
            case DownloadManager.STATUS_PAUSED:
            case DownloadManager.STATUS_PENDING:
                return R.color.downloadPausedColor;
            case DownloadManager.STATUS_RUNNING:
                return R.color.downloadRunningColor;
            case DownloadManager.STATUS_SUCCESSFUL:
                return R.color.downloadFinishedColor;
            case DownloadManager.STATUS_FAILED:
                return R.color.downloadErrorColor;
            default:
                return R.color.downloadDefaultColor;
        }


    }


    private static String getString(int key) {
        return MyApplication.getInstance().getString(key);
    }
}
