/*
 * Keeps one text file per filter name, with a ".filter" suffix, by passing every call to the base
 * cache helpers. The 3145728 value (3 × 1024 × 1024) is the read limit that each load passes on.
 */
package valnonix.apps.vd.cache;

import valnonix.apps.vd.application.MyApplication;

public class FilterCache extends BaseFileCache {

    public FilterCache() {
        super(MyApplication.getInstance(),
              ".filter",
              3145728,
              FilterCache.class.getSimpleName());
    }

    public boolean hasFilter(String name) {
        return exists(name);
    }

    public long getFilterLastModified(String name) {
        return lastModifiedTime(name);
    }

    public void saveFilter(String name, String data) {
        saveString(name, data);
    }

    public String loadFilter(String name) {
        return loadString(name);
    }

    public void deleteFilter(String name) {
        deleteFile(name);
    }
}
