package valnonix.apps.vd.filter.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.adblock.filter2.FilterList;
import valnonix.apps.vd.adblock.filter2.FilterSet;
import valnonix.apps.vd.adblock.filter2.RequestOptions;

/**
 * Singleton class which services the miner blocking logic.
 * It holds the filter set and adds filter lists to it; only request blocking is answered by it.
 */
public class MinerBlockFilterEngine implements FilterEngine {
    private static final String TAG = "MinerBlockFilterEngine";
    /**
     * One shared list is returned to every caller; adding to it would change what all later
     * callers receive.
     */
    private static final List<String> emptyList = new ArrayList<>();
    
    // Singleton instance of FilterEngine
    private static MinerBlockFilterEngine INSTANCE;

    /**
     *  Filter set pointer
     */
    private FilterSet filterSet;
    private ReadWriteLock lock;

    private MinerBlockFilterEngine() {
        filterSet = new FilterSet();
        lock = new ReentrantReadWriteLock();
    }

    /**
     * @return the instance of this singleton engine
     */
    public static synchronized MinerBlockFilterEngine getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MinerBlockFilterEngine();
        }
        return INSTANCE;
    }

    /**
     * @return <code>true</code> if engine has filter list installed, <code>false</code> otherwise
     */
    public boolean hasFilterLists() {
        try {
            lock.readLock().lock();
            return filterSet.hasFilterLists();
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
        // Unlike AdBlockFilterEngine, there is no remove or serialize here, so lists only
        // accumulate for the process lifetime.
        if (!list.isValid()) {
            Logger.error(TAG, "Discarding invalid filter list: " + list.getName());
            return;
        }
        try {
            lock.writeLock().lock();
            // Replacing or adding is decided inside FilterSet by the list name.
            filterSet.addFilterList(list);
            filterSet.logStats("MinerBlock");
        } finally {
            lock.writeLock().unlock();
        }
    }

    /*-- Blocking logic --*/

    @Override
    public boolean isDocumentWhitelisted(String pageUrl, String domain) {
        // Always false: this engine does not answer whitelist queries, only shouldBlock.
        return false;
    }
    
    @Override
    public boolean isElemHideWhitelisted(String pageUrl, String domain) {
        // Always false, so no URL is reported as an exception here.
        return false;
    }
    
    @Override
    public List<String> getCosmeticSelectors(String pageUrl, String domain) {
        // Returns the shared empty list; this engine provides no cosmetic rules.
        return emptyList;
    }
    
    @Override
    public List<String> getExceptionSelectors(String pageUrl, String domain) {
        return emptyList;
    }
    
    @Override
    public boolean shouldBlock(String url, RequestOptions requestOptions, String referrer, String domain) {
        try {
            lock.readLock().lock();
            // The only real lookup; guarded by the read lock like the ad block engine.
            return filterSet.shouldBlock(url, requestOptions, referrer, domain);
        } finally {
            lock.readLock().unlock();
        }
    }
}
