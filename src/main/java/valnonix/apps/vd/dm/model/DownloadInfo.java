package valnonix.apps.vd.dm.model;

import valnonix.apps.files.FileUtils;
import valnonix.apps.hashing.ObjectHelper;

/**
 * A record is identified by the pair (downloadId, fileId); the other fields do not affect equality
 * or hashing.
 */
public class DownloadInfo {
    /**
     * The field defaults of -1 are always overwritten by the constructor.
     */
    private long downloadId = -1;
    private long fileId = -1;
    private String path;
    private String fileName;
    private String url;
    private long downloaded;
    private long size;
    private boolean resumeAllowed;
    private boolean finished;

    /**
     * A size of -1 means unknown; any other value, including 0, counts as known.
     */
    public DownloadInfo(long downloadId, long fileId, String url, String path, long downloaded, long size, boolean resumeAllowed, boolean finished) {
        this.downloadId = downloadId;
        this.fileId = fileId;
        this.url = url;
        this.downloaded = downloaded;
        this.size = size;
        this.resumeAllowed = resumeAllowed;
        this.finished = finished;
        setPath(path);
    }

    public DownloadInfo(long downloadId, long fileId, String url, String path) {
        // This starts with an unknown size, nothing downloaded, no resume and not finished.
        this(downloadId, fileId, url, path, 0, -1, false, false);
    }

    public DownloadInfo copy() {
        return new DownloadInfo(downloadId, fileId, url, path, downloaded, size, resumeAllowed, finished);
    }

    public long getDownloadId() {
        return downloadId;
    }

    public long getFileId() {
        return fileId;
    }

    public String describe() {
        // The "f" suffix tells this apart from ProgressRecord.describe, which uses "p"; for
        // example ids 7 and 2 give "[7, 2f]".
        return "[" + downloadId + ", " + fileId + "f]";
    }

    /**
     * This is private, so path and fileName are fixed after construction.
     */
    private void setPath(String path) {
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

    public long getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isSizeKnown() {
        return size != -1;
    }

    public boolean isSizeUnknown() {
        return !isSizeKnown();
    }

    public boolean isResumeAllowed() {
        return resumeAllowed;
    }

    public void setResumeAllowed(boolean resumeAllowed) {
        this.resumeAllowed = resumeAllowed;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadInfo item = (DownloadInfo) o;
        // Both ids must match; equality does not compare url or path.
        return !ObjectHelper.equal(this.downloadId, item.downloadId)
                || !ObjectHelper.equal(this.fileId, item.fileId) ? false : true;
    }

    @Override
    public int hashCode() {
        return ObjectHelper.hashAll(this.downloadId, this.fileId);
    }
}
