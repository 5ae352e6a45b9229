/* Stand-in for the vendor's oracle.spatial.network.util.LongHashMap: a hash map from long keys to objects, written for this project. */
package oracle.spatial.network.util;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Map from long keys to values over a java.util.HashMap. Any long is a valid key; get returns
 * null for an absent key.
 */
public class LongHashMap<V>
{
    /** A key-value pair returned by entriesIterator(). */
    public static class Entry<V>
    {
        private final long key;
        private final V value;

        Entry(long key, V value) {
            this.key = key;
            this.value = value;
        }

        public long getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }
    }

    private final HashMap<Long, V> map;

    public LongHashMap() {
        this(16);
    }

    public LongHashMap(int capacity) {
        map = new HashMap<>(Math.max(capacity, 0));
    }

    public V get(long key) {
        return map.get(key);
    }

    /** Stores the value and returns the previous one, or null. */
    public V put(long key, V value) {
        return map.put(key, value);
    }

    /** A snapshot of the keys, length size(), in no particular order. */
    public long[] keys() {
        return map.keySet().stream().mapToLong(Long::longValue).toArray();
    }

    /** Iterates over the entries in no particular order; the map must not change meanwhile. */
    public Iterator<Entry<V>> entriesIterator() {
        return map.entrySet().stream().map(e -> new Entry<>(e.getKey(), e.getValue())).iterator();
    }
}
