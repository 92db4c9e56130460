package valnonix.apps.vd.dm.model;

import valnonix.apps.files.FileUtils;
import valnonix.apps.hashing.ObjectHelper;

/**
 * A record is identified by the pair (downloadId, endId); the other fields do not affect equality
 * or hashing.
 */
public class DownloadInfo {
    /**
     * The field defaults of -1 are always overwritten by the constructor.
     */
    private long downloadId = -1;
    private long endId = -1;
    private String name;
    private String safeName;
    private String path;
    private long size;
    private long finishedTime;
    private boolean silent;
    private boolean hidden;

    /**
     * finishedTime of -1 means unfinished; any other value, including 0, counts as finished.
     */
    public DownloadInfo(long downloadId, long endId, String path, String name, long size, long finishedTime, boolean silent, boolean hidden) {
        this.downloadId = downloadId;
        this.endId = endId;
        this.path = path;
        this.size = size;
        this.finishedTime = finishedTime;
        this.silent = silent;
        this.hidden = hidden;
        setName(name);
    }

    public DownloadInfo(long downloadId, long endId, String path, String name) {
        // This starts unfinished, with size 0, not silent and not hidden.
        this(downloadId, endId, path, name, 0, -1, false, false);
    }

    public DownloadInfo copy() {
        return new DownloadInfo(downloadId, endId, path, name, size, finishedTime, silent, hidden);
    }

    public long getDownloadId() {
        return downloadId;
    }

    public long getEndId() {
        return endId;
    }

    public String describe() {
        // The "f" suffix tells this apart from ProgressRecord.describe, which uses "p"; for
        // example ids 7 and 2 give "[7, 2f]".
        return "[" + downloadId + ", " + endId + "f]";
    }

    /**
     * This is private, so name and safeName are fixed after construction.
     */
    private void setName(String name) {
        this.safeName = FileUtils.getFileName(name);
        this.name = name;
    }

    public String getSafeName() {
        return safeName;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getFinishedTime() {
        return finishedTime;
    }

    public void setFinishedTime(long finishedTime) {
        this.finishedTime = finishedTime;
    }

    public boolean isFinished() {
        return finishedTime != -1;
    }

    public boolean isUnfinished() {
        return !isFinished();
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadInfo item = (DownloadInfo) o;
        // Both ids must match; equality does not compare path or name.
        return !ObjectHelper.equal(this.downloadId, item.downloadId)
                || !ObjectHelper.equal(this.endId, item.endId) ? false : true;
    }

    @Override
    public int hashCode() {
        return ObjectHelper.hashAll(this.downloadId, this.endId);
    }
}
