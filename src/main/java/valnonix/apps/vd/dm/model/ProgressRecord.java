package valnonix.apps.vd.dm.model;

import valnonix.apps.hashing.ObjectHelper;

/**
 * A record is keyed on (downloadId, partId) just like DownloadInfo, but the two classes never
 * compare equal because their getClass() values differ.
 */
public class ProgressRecord {
    private long downloadId = -1;
    private long partId = -1;
    private long start;
    private long position;
    private long size;
    private long nextChunkOffset;
    private long downloaded;

    /**
     * No range checks are made here; start, position and downloaded are stored exactly as given.
     */
    public ProgressRecord(long downloadId, long partId, long start, long position, long size, long nextChunkOffset, long downloaded) {
        this.downloadId = downloadId;
        this.partId = partId;
        this.start = start;
        this.position = position;
        this.size = size;
        this.nextChunkOffset = nextChunkOffset;
        this.downloaded = downloaded;
    }

    public ProgressRecord copy() {
        return new ProgressRecord(downloadId, partId, start, position, size, nextChunkOffset, downloaded);
    }

    public long getDownloadId() {
        return downloadId;
    }

    public long getPartId() {
        return partId;
    }

    public String describe() {
        // For example ids 7 and 2 give "[7, 2p]".
        return "[" + downloadId + ", " + partId + "p]";
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public long getSize() {
        return size;
    }

    public long getNextChunkOffset() {
        return nextChunkOffset;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProgressRecord item = (ProgressRecord) o;
        // Equality and hashing use the two ids only, so changing start, position or downloaded
        // never changes membership in a hash set.
        return !ObjectHelper.equal(this.downloadId, item.downloadId)
                || !ObjectHelper.equal(this.partId, item.partId) ? false : true;
    }

    @Override
    public int hashCode() {
        return ObjectHelper.hashAll(this.downloadId, this.partId);
    }
}
