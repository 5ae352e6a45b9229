/* Stand-in for the vendor's oracle.spatial.network.util.LongHashMap: a hash map from long keys to objects, written for this project. */
package oracle.spatial.network.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Open-addressing (linear probing) map from long keys to values. Any long is a valid key; get
 * returns null for an absent key.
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

    private long[] keys;
    private Object[] values;
    private boolean[] used;
    private int size;
    private int mask;
    private int maxFill;

    public LongHashMap() {
        this(16);
    }

    public LongHashMap(int capacity) {
        allocate(IntHashMap.tableSize(capacity));
    }

    @SuppressWarnings("unchecked")
    public V get(long key) {
        int i = slot(key);
        return used[i] ? (V) values[i] : null;
    }

    /** Stores the value and returns the previous one, or null. */
    @SuppressWarnings("unchecked")
    public V put(long key, V value) {
        int i = slot(key);
        if (used[i]) {
            V old = (V) values[i];
            values[i] = value;
            return old;
        }
        if (size >= maxFill) {
            rehash(keys.length * 2);
            i = slot(key);
        }
        keys[i] = key;
        values[i] = value;
        used[i] = true;
        size++;
        return null;
    }

    /** A snapshot of the keys, in no particular order. */
    public long[] keys() {
        long[] result = new long[size];
        for (int i = 0, n = 0; i < used.length; i++) {
            if (used[i]) {
                result[n++] = keys[i];
            }
        }
        return result;
    }

    /** Iterates over the entries in no particular order; the map must not change meanwhile. */
    public Iterator<Entry<V>> entriesIterator() {
        return new Iterator<Entry<V>>() {
            private int next = advance(0);

            private int advance(int i) {
                while (i < used.length && !used[i]) {
                    i++;
                }
                return i;
            }

            public boolean hasNext() {
                return next < used.length;
            }

            @SuppressWarnings("unchecked")
            public Entry<V> next() {
                if (next >= used.length) {
                    throw new NoSuchElementException();
                }
                Entry<V> e = new Entry<V>(keys[next], (V) values[next]);
                next = advance(next + 1);
                return e;
            }
        };
    }

    private void allocate(int n) {
        keys = new long[n];
        values = new Object[n];
        used = new boolean[n];
        mask = n - 1;
        maxFill = Math.min((int) (n * 0.75), n - 1);
    }

    private int hash(long key) {
        long h = key * 0x9E3779B97F4A7C15L;
        int x = (int) (h ^ (h >>> 32));
        return (x ^ (x >>> 16)) & mask;
    }

    private int slot(long key) {
        int i = hash(key);
        while (used[i] && keys[i] != key) {
            i = (i + 1) & mask;
        }
        return i;
    }

    private void rehash(int n) {
        long[] oldKeys = keys;
        Object[] oldValues = values;
        boolean[] oldUsed = used;
        allocate(n);
        for (int i = 0; i < oldUsed.length; i++) {
            if (oldUsed[i]) {
                int j = slot(oldKeys[i]);
                keys[j] = oldKeys[i];
                values[j] = oldValues[i];
                used[j] = true;
            }
        }
    }
}
