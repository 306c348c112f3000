package app.ui;

import java.util.LinkedHashMap;
import java.util.Map;

/** LinkedHashMap of Long keys to Integer values that drops its eldest entry beyond 256 entries. */
public final class LongKeyLruMap extends LinkedHashMap {
    /**
     * Insertions beyond 256 drop the eldest entry, so the size never exceeds 256.
     */
    static final int maxEntries = 256;

    @Override
    public final Object remove(Object obj) {
        // Keys that are not Long are treated as absent.
        if (!(obj instanceof Long)) {
            return null;
        }
        return (Integer)super.remove((Long)obj);
    }

    @Override
    public final boolean remove(Object obj, Object obj2) {
        if (!(obj instanceof Long)) {
            return false;
        }
        if (!(obj2 instanceof Integer)) {
            return false;
        }
        return super.remove((Long)obj, (Integer)obj2);
    }

    @Override
    public final boolean containsKey(Object obj) {
        if (!(obj instanceof Long)) {
            return false;
        }
        return super.containsKey((Long)obj);
    }

    @Override
    public final boolean containsValue(Object obj) {
        if (!(obj instanceof Integer)) {
            return false;
        }
        return super.containsValue((Integer)obj);
    }

    @Override
    public final Object get(Object obj) {
        if (!(obj instanceof Long)) {
            return null;
        }
        return (Integer)super.get((Long)obj);
    }

    /**
     * A non-Long key returns the default as given. Otherwise the default must be an Integer or
     * null, or the cast throws.
     */
    @Override
    public final Object getOrDefault(Object obj, Object obj2) {
        if (!(obj instanceof Long)) {
            return obj2;
        }
        return (Integer)super.getOrDefault((Long)obj, (Integer)obj2);
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry entry) {
        boolean z = false;
        if (super.size() > maxEntries) {
            z = true;
        }
        return z;
    }

    /**
     * With access order true the eldest is the least recently used entry; with false, the earliest
     * inserted.
     */
    public LongKeyLruMap(int i, float f, boolean z) {
        super(i, f, z);
    }
}
