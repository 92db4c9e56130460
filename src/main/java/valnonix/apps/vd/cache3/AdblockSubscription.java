/*
 * Holds one filter subscription: a row id, a name, an attribution, a source url, and an update
 * time with a time to live, both in seconds. A new entry starts at row id -1 until a caller sets
 * it through setRowId. isExpired compares lastUpdateTime plus ttl with the clock.
 * touchLastUpdateTime moves the update time to now, which restarts that window. The cached filter
 * text is looked up in FilterCache by the entry's name, not by its url or row id.
 */
package valnonix.apps.vd.cache3;

import valnonix.apps.hashing.ObjectHelper;
import valnonix.apps.vd.cache.FilterCache;

/**
 * Equality and hash go by row id alone, so two unsaved entries (row id -1) are equal whatever
 * their name or url.
 */
public class AdblockSubscription {

    /**
     * -1 marks an entry with no row yet. Every constructor overwrites this initializer, since all
     * of them chain to the six-argument one.
     */
    private long rowId = -1;
    private String name;
    private String attribution;
    private String url;
    private long lastUpdateTime;
    private long ttl;

    public AdblockSubscription(long rowId, String name, String attribution, String url, long lastUpdateTime, long ttl) {
        this.rowId = rowId;
        this.name = name;
        this.attribution = attribution;
        this.url = url;
        this.lastUpdateTime = lastUpdateTime;
        this.ttl = ttl;
    }

    public AdblockSubscription(String name, String url) {
        // Chains through the four-argument constructor, so this entry gets row id -1, an empty
        // attribution, update time 0 and the four-day ttl. With update time 0, 0 + 345600 is at or
        // below any current clock, so the entry reads as expired at once.
        this(-1, name, "", url);
    }

    // default time to live: four days, in seconds
    public AdblockSubscription(long entryId, String name, String attribution, String url) {
        this(entryId, name, attribution, url, 0, 345600L);
    }


    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void touchLastUpdateTime() {
        this.lastUpdateTime = currentTimeSeconds();
    }


    public long getTtl() {
        return ttl;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }


    public boolean hasAttribution() {
        // Null and empty both count as no attribution.
        return attribution != null && !attribution.isEmpty();
    }

    public String getAttribution() {
        return attribution;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }


    public long currentTimeSeconds() {
        // Integer division drops the milliseconds, so 1999 ms gives second 1.
        return System.currentTimeMillis() / 1000;
    }


    /**
     * Times are in seconds; an entry updated at 1000 with ttl 345600 expires at 346600, including
     * that exact second.
     */
    public boolean isExpired() {
        return lastUpdateTime + ttl <= currentTimeSeconds();
    }

    public boolean hasCachedFilter() {
        FilterCache filters = new FilterCache();
        // A new FilterCache is made on each call, and the lookup key is the name alone, so
        // renaming the subscription changes which cached filter it finds.
        return filters.hasFilter(name);
    }

    public String loadCachedFilter() {
        FilterCache filters = new FilterCache();
        return filters.loadFilter(name);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        AdblockSubscription another = (AdblockSubscription)obj;
        return ObjectHelper.equal(this.rowId, another.rowId);
    }

    @Override
    public int hashCode() {
        // The cast keeps only the low 32 bits of the row id. Equal row ids still give equal
        // hashes, as equals requires.
        return (int)rowId;
    }

}
