package valnonix.apps.vd.dm.model;

import valnonix.apps.hashing.ObjectHelper;

/**
 * A record is keyed on (downloadId, endId) just like DownloadInfo, but the two classes never
 * compare equal because their getClass() values differ.
 */
public class ProgressRecord {
    private long downloadId = -1;
    private long endId = -1;
    private long start;
    private long length;
    private long speed;
    private long elapsed;
    private long remaining;

    /**
     * No range checks are made here; start, length and remaining are stored exactly as given.
     */
    public ProgressRecord(long downloadId, long endId, long start, long length, long speed, long elapsed, long remaining) {
        this.downloadId = downloadId;
        this.endId = endId;
        this.start = start;
        this.length = length;
        this.speed = speed;
        this.elapsed = elapsed;
        this.remaining = remaining;
    }

    public ProgressRecord copy() {
        return new ProgressRecord(downloadId, endId, start, length, speed, elapsed, remaining);
    }

    public long getDownloadId() {
        return downloadId;
    }

    public long getEndId() {
        return endId;
    }

    public String describe() {
        // For example ids 7 and 2 give "[7, 2p]".
        return "[" + downloadId + ", " + endId + "p]";
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getSpeed() {
        return speed;
    }

    public long getElapsed() {
        return elapsed;
    }

    public long getRemaining() {
        return remaining;
    }

    public void setRemaining(long remaining) {
        this.remaining = remaining;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProgressRecord item = (ProgressRecord) o;
        // Equality and hashing use the two ids only, so changing start, length or remaining never
        // changes membership in a hash set.
        return !ObjectHelper.equal(this.downloadId, item.downloadId)
                || !ObjectHelper.equal(this.endId, item.endId) ? false : true;
    }

    @Override
    public int hashCode() {
        return ObjectHelper.hashAll(this.downloadId, this.endId);
    }
}
