/*
 * Holds the state of one download in Android DownloadManager terms: id, status, a secondary status
 * code, path with its derived file name, url, speed and byte counts. The status checks compare
 * against DownloadManager.STATUS_* constants. The waiting checks also require a failed status plus
 * one particular code, so at most one of them can be true at a time. Equality and hashing use
 * downloadId alone, so an item should not have its id changed while it sits in a hash set or map
 * key.
 */
package valnonix.apps.vd.dm.model;

import android.app.DownloadManager;

import java.io.Serializable;

import valnonix.apps.files.FileUtils;
import valnonix.apps.hashing.ObjectHelper;

public class DownloadItem implements Serializable {
    private long downloadId;
    private int status;
    private int statusCode;
    private String path;
    private String fileName;
    private String url;
    private long speed;
    private long downloadedBytes;
    private long size;

    public DownloadItem(String path, String url) {
        // An id of -1 marks a download the system has not assigned yet, and a size of -1 makes
        // isSizeUnknown true.
        this(-1, DownloadManager.STATUS_PENDING, 0, path, url, 0, 0, -1);
    }

    public DownloadItem(long downloadId, int status, int statusCode, String path, String url, long downloadedBytes, long size) {
        // This overload sets the speed to 0, so a caller that needs it must call setSpeed
        // afterwards.
        this(downloadId, status, statusCode, path, url, 0, downloadedBytes, size);
    }

    /**
     * Every public constructor and copy() ends here, so this is the only place where all fields
     * are assigned together.
     */
    private DownloadItem(long downloadId, int status, int statusCode, String path, String url, long speed, long downloadedBytes, long size) {
        this.downloadId = downloadId;
        this.status = status;
        this.statusCode = statusCode;
        this.url = url;
        this.speed = speed;
        this.downloadedBytes = downloadedBytes;
        this.size = size;
        // This goes through setPath so that fileName is always derived from path.
        setPath(path);
    }

    /**
     * This calls the private constructor rather than the public seven-argument one, because that
     * one would reset speed to 0 in the copy.
     */
    public DownloadItem copy() {
        return new DownloadItem(downloadId, status, statusCode, path, url, speed, downloadedBytes, size);
    }

    /**
     * Changing the id also changes equals and hashCode.
     */
    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setPath(String path) {
        // fileName is the file-name form of path; sorting by name uses fileName.
        this.fileName = FileUtils.getFileName(path);
        this.path = path;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isSizeKnown() {
        // Zero counts as known; only negative values, such as the default -1, mean
        // unknown.
        return size >= 0;
    }

    public boolean isSizeUnknown() {
        return !isSizeKnown();
    }

    /**
     * The status code is reset to 0, which clears any waiting state. For example, an item that is
     * failed with code 2004 and then gets setStatus(STATUS_FAILED) makes isWaitingForConnection
     * return false.
     */
    public void setStatus(int status) {
        setStatusAndCode(status, 0);
    }

    public void setStatusAndCode(int status, int statusCode) {
        this.status = status;
        this.statusCode = statusCode;
    }

    public int getStatus() {
        return status;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccessful() {
        return getStatus() == DownloadManager.STATUS_SUCCESSFUL;
    }

    public boolean isPending() {
        return getStatus() == DownloadManager.STATUS_PENDING;
    }

    public boolean isRunning() {
        return getStatus() == DownloadManager.STATUS_RUNNING;
    }

    public boolean isPaused() {
        return getStatus() == DownloadManager.STATUS_PAUSED;
    }

    public boolean isFailed() {
        return getStatus() == DownloadManager.STATUS_FAILED;
    }

    public boolean isPendingOrRunning() {
        return isPending() || isRunning();
    }

    /**
     * Only the successful and failed statuses count as finished, so pending, running and paused
     * items all return false.
     */
    public boolean isFinished() {
        return isSuccessful() || isFailed();
    }

    /**
     * All three waiting checks first require isFailed, so a paused or running item never reports
     * waiting, whatever its code.
     */
    public boolean isWaitingForCharge() {
        return isFailed() && getStatusCode() == 2005;
    }

    public boolean isWaitingForConnection() {
        return isFailed() && getStatusCode() == 2004;
    }

    public boolean isWaitingForStorageAccess() {
        return isFailed() && getStatusCode() == 2006;
    }

    /**
     * This gives the same result as isPendingOrRunning.
     */
    public boolean isActive() {
        return isPending() || isRunning();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadItem item = (DownloadItem) o;
        // Only the id is compared, so two items with the same id but different paths or statuses
        // are equal.
        return !ObjectHelper.equal(this.downloadId, item.downloadId) ? false : true;
    }

    @Override
    public int hashCode() {
        // The cast keeps the low 32 bits. For example, id 4294967297 (2^32 + 1) hashes to 1, the
        // same as id 1. This still agrees with equals, because equal ids always give equal hashes.
        return (int) downloadId;
    }
}
