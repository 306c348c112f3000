/*
 * Bounded map from Long keys to Integer values built on LinkedHashMap. After each insertion
 * LinkedHashMap calls removeEldestEntry, which drops the eldest entry once the size passes 256.
 * The lookup and removal overrides turn away keys that are not Long and values that are not
 * Integer, answering null, false or the default without a lookup.
 */
package app.ui;

import java.util.LinkedHashMap;
import java.util.Map;

/** LinkedHashMap of Long keys to Integer values that drops its eldest entry beyond 256 entries. */
public final class LongKeyLruMap extends LinkedHashMap {
    static final int maxEntries = 256;

    @Override
    public final Object remove(Object key) {
        if (!(key instanceof Long)) {
            return null;
        }
        return (Integer)super.remove((Long)key);
    }

    @Override
    public final boolean remove(Object key, Object value) {
        if (!(key instanceof Long)) {
            return false;
        }
        if (!(value instanceof Integer)) {
            return false;
        }
        return super.remove((Long)key, (Integer)value);
    }

    @Override
    public final boolean containsKey(Object key) {
        if (!(key instanceof Long)) {
            return false;
        }
        return super.containsKey((Long)key);
    }

    @Override
    public final boolean containsValue(Object value) {
        if (!(value instanceof Integer)) {
            return false;
        }
        return super.containsValue((Integer)value);
    }

    @Override
    public final Object get(Object key) {
        if (!(key instanceof Long)) {
            return null;
        }
        return (Integer)super.get((Long)key);
    }

    /**
     * A non-Long key yields defaultValue unchanged; a Long key with no mapping also yields it,
     * through LinkedHashMap.
     */
    @Override
    public final Object getOrDefault(Object key, Object defaultValue) {
        if (!(key instanceof Long)) {
            return defaultValue;
        }
        return (Integer)super.getOrDefault((Long)key, (Integer)defaultValue);
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry entry) {
        boolean evict = false;
        if (super.size() > maxEntries) {
            evict = true;
        }
        return evict;
    }

    /**
     * With accessOrder true, get moves an entry to the end, so eviction removes the least recently
     * accessed key.
     */
    public LongKeyLruMap(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }
}
