package valnonix.apps.vd.cache3;

import valnonix.apps.hashing.ObjectHelper;
import valnonix.apps.vd.cache.FilterCache;

/**
 * Equality and hash go by row id alone, so two unsaved entries (row id -1) are equal whatever
 * their url or path.
 */
public class CacheEntry {

    private long rowId = -1;
    private String url;
    private String title;
    private String path;
    private long createdAt;
    private long ttl;

    public CacheEntry(long rowId, String url, String title, String path, long createdAt, long ttl) {
        this.rowId = rowId;
        this.url = url;
        this.title = title;
        this.path = path;
        this.createdAt = createdAt;
        this.ttl = ttl;
    }

    public CacheEntry(String url, String path) {
        this(-1, url, "", path);
    }

    // default time to live: four days, in seconds
    public CacheEntry(long entryId, String url, String title, String path) {
        this(entryId, url, title, path, 0, 345600L);
    }


    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void touchCreatedAt() {
        this.createdAt = currentTimeSeconds();
    }


    public long getTtl() {
        return ttl;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }


    public boolean hasTitle() {
        return title != null && !title.isEmpty();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }


    /**
     * Times are in seconds; an entry created at 1000 with ttl 345600 expires at 346600, including
     * that exact second.
     */
    public boolean isExpired() {
        return createdAt + ttl <= currentTimeSeconds();
    }

    public boolean isSupportedMedia() {
        FilterCache filters = new FilterCache();
        return filters.hasFilter(url);
    }

    public String getMediaName() {
        FilterCache filters = new FilterCache();
        return filters.loadFilter(url);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        CacheEntry another = (CacheEntry)obj;
        return ObjectHelper.equal(this.rowId, another.rowId);
    }

    @Override
    public int hashCode() {
        // Narrowing to int drops the high bits, which is fine for hashing since equal row ids
        // still give equal hashes.
        return (int)rowId;
    }

}
