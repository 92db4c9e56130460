package valnonix.apps.vd.filter.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.adblock.filter2.FilterList;
import valnonix.apps.vd.adblock.filter2.FilterSet;
import valnonix.apps.vd.adblock.filter2.RequestOptions;

/**
 * Singleton class which services the ad blocking logic.
 * It controls the life cycle of the filter set - adds filter lists and removes them if needed
 */
public class AdBlockFilterEngine implements FilterEngine {
    private static final String TAG = "AdBlockFilterEngine";
    
    // Singleton instance of FilterEngine
    private static AdBlockFilterEngine INSTANCE;

    /**
     *  Filter set pointer
     */
    private FilterSet filterSet;
    /**
     * Read lock guards lookups and serialization; write lock guards adding, removing and replacing
     * the filter set.
     */
    private ReadWriteLock lock;

    private AdBlockFilterEngine() {
        filterSet = new FilterSet();
        lock = new ReentrantReadWriteLock();
    }

    /**
     * @return the instance of this singleton engine
     */
    public static synchronized AdBlockFilterEngine getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AdBlockFilterEngine();
        }
        return INSTANCE;
    }

    /**
     * @return <code>true</code> if engine has filter list installed, <code>false</code> otherwise
     */
    public boolean hasFilterLists() {
        // lock() sits inside try, so the finally unlock runs even if locking itself failed; keep
        // that in mind when changing this pattern.
        try {
            lock.readLock().lock();
            return filterSet.hasFilterLists();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * @return names of all registered filter lists
     */
    public List<String> getFilterListNames() {
        try {
            lock.readLock().lock();
            return filterSet.getFilterListNames();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Adds new filter list to the set.
     * Will be ignored if list is not valid.
     *
     * @param list filter list to add
     */
    public void addFilterList(FilterList list) {
        // Validity is checked before taking the lock, so an invalid list never blocks readers.
        if (!list.isValid()) {
            Logger.error(TAG, "Discarding invalid filter list: " + list.getName());
            return;
        }
        try {
            lock.writeLock().lock();
            if (filterSet.hasFilterList(list.getName())) {
                Logger.debug(TAG, "Updating filter list: " + list.getName());
            } else {
                Logger.debug(TAG, "Adding new filter list: " + list.getName());
            }
            // Adding a list whose name already exists updates it, as the debug message above
            // reports.
            filterSet.addFilterList(list);

            filterSet.logStats("AdBlock");
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Removes filter list with specific name from the engine
     *
     * @param name filter name
     */
    public void removeFilterList(String name) {
        try {
            lock.writeLock().lock();
            if (filterSet.hasFilterList(name)) {
                Logger.debug(TAG, "Removing filter list: " + name);
            } else {
                // Returning inside try still releases the write lock through finally.
                return;
            }
            filterSet.removeFilterList(name);
            filterSet.logStats("AdBlock");
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Serialize data to byte array
     */
    public byte[] serialize() {
        try {
            // Preallocating 6 * 1024 * 1024 = 6291456 bytes avoids repeated buffer growth for
            // large sets.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(6 * 1024 * 1024); //Preallocation of 6MB
            DataOutputStream out = new DataOutputStream(baos);
            try {
                // A read lock suffices because writing only reads the set while lookups continue.
                lock.readLock().lock();
                filterSet.write(out);
            } finally {
                lock.readLock().unlock();
            }
            return baos.toByteArray();
        } catch (Exception e) {
        	Logger.errorWithThrowable(TAG, "Can't serialize filterSet", e);
        	// An empty array on failure means callers may store a zero-length blob; deserializing
        	// it fails and keeps the old set.
        	return new byte[0];
        }
    }
    
    /**
     * Deserialize filterSet from byte array
     */
    public void deserialize(byte[] filterSetBytes) {
        try {
            DataInputStream dais = new DataInputStream(new ByteArrayInputStream(filterSetBytes));
            // Parsing happens before the lock so lookups are not blocked for the whole read; only
            // the reference swap is locked.
            FilterSet tmpFilterSet = FilterSet.read(dais);
            try {
                lock.writeLock().lock();
                // Replaces the whole set at once, so readers see either the old or the new set,
                // never a partial one.
                filterSet = tmpFilterSet;
                filterSet.logStats("AdBlock");
            } finally {
                lock.writeLock().unlock();
            }
        } catch (Exception e) {
        	// On any failure the previous filter set stays in place.
        	Logger.errorWithThrowable(TAG, "Can't deserialize filterSet, using old data", e);
        }
    }

    /*-- Blocking logic --*/

    @Override
    public boolean isDocumentWhitelisted(String pageUrl, String domain) {
        try {
            lock.readLock().lock();
            return filterSet.isDocumentWhitelisted(pageUrl, domain);
        } finally {
            lock.readLock().unlock();
        }
    }
    
    @Override
    public boolean isElemHideWhitelisted(String pageUrl, String domain) {
        try {
            lock.readLock().lock();
            // True when a document or elemhide whitelist rule matches the page.
            return filterSet.isElemHideWhitelisted(pageUrl, domain);
        } finally {
            lock.readLock().unlock();
        }
    }
    
    @Override
    public List<String> getCosmeticSelectors(String pageUrl, String domain) {
        try {
            lock.readLock().lock();
            // The element hiding selectors that apply to the page.
            return filterSet.getCosmeticSelectors(pageUrl, domain);
        } finally {
            lock.readLock().unlock();
        }
    }
    
    @Override
    public List<String> getExceptionSelectors(String pageUrl, String domain) {
        try {
            lock.readLock().lock();
            return filterSet.getExceptionSelectors(pageUrl, domain);
        } finally {
            lock.readLock().unlock();
        }
    }
    
    @Override
    public boolean shouldBlock(String url, RequestOptions requestOptions, String referrer, String domain) {
        try {
            lock.readLock().lock();
            return filterSet.shouldBlock(url, requestOptions, referrer, domain);
        } finally {
            lock.readLock().unlock();
        }
    }
}
