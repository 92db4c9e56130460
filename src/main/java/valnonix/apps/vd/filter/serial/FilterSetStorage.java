package valnonix.apps.vd.filter.serial;

import java.util.HashSet;
import java.util.List;

import valnonix.apps.vd.cache.SerializedCache;
import valnonix.apps.vd.filter.engine.AdBlockFilterEngine;

public class FilterSetStorage {

	/**
	 * A null names list throws when copied into the HashSet.
	 */
	public boolean matchesStored(List<String> names) {
		SerializedCache cache = new SerializedCache();
		List<String> filterSetUrls = cache.loadFilterUrls();
		// True only when the stored URL set matches the given names ignoring order and duplicates,
		// filters exist and the stored version is 1.
		return new HashSet<String>(names).equals(new HashSet<String>(filterSetUrls)) && cache.hasFilters() && cache.hasVersion() && cache.loadVersion() == 1L;
	}
	
	public void clear() {
		SerializedCache cache = new SerializedCache();
		// Clears version first, so an interrupted clear leaves no version and load then
		// rejects the remaining data.
		cache.deleteVersion();
		cache.deleteFilters();
		cache.deleteFilterUrls();
	}
	
	public void save() {
		SerializedCache cache = new SerializedCache();
		// The version 1 written here is the one value load and matchesStored accept.
		cache.saveVersion(1L);
		// Filters and names come from the engine singleton at call time, so save once the engine
		// holds the set to keep.
		cache.saveFilters(AdBlockFilterEngine.getInstance().serialize());
		cache.saveFilterUrls(AdBlockFilterEngine.getInstance().getFilterListNames());
	}
		
	public void load() {
		SerializedCache cache = new SerializedCache();
		long cacheVersion = cache.loadVersion();
		// Refuses stored bytes of any other version before deserializing them, so the engine keeps
		// its current set.
		if(cacheVersion != 1L) {
			throw new VersionMismatchException(cacheVersion, 1L);
		}
		
		// Only the filters are restored; the stored url list is read by matchesStored, not here.
		byte[] filters = cache.loadFilters();
		AdBlockFilterEngine.getInstance().deserialize(filters);
	}
			
}
