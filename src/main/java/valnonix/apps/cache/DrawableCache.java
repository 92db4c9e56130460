/*
 * Every method synchronizes on the instance around a plain HashMap; entries are never evicted, and
 * contains tells a stored null apart from an absent key.
 */
package valnonix.apps.cache;

import java.util.HashMap;
import java.util.Map;

public class DrawableCache<KeyType, DrawableType> {
    private Map<KeyType, DrawableType> map = new HashMap<KeyType, DrawableType>();

    public synchronized void put(KeyType key, DrawableType drawable) {
        map.put(key, drawable);
    }

    public synchronized DrawableType get(KeyType key) {
        return map.get(key);
    }

    public synchronized boolean contains(KeyType key) {
        return map.containsKey(key);
    }
}
