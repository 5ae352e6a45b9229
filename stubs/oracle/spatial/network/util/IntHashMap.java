/* Stand-in for the vendor's oracle.spatial.network.util.IntHashMap: a hash map from int keys to objects, written for this project. */
package oracle.spatial.network.util;

import java.util.Arrays;

/**
 * Open-addressing (linear probing) map from int keys to values. Any int is a valid key; get
 * returns null for an absent key. The table always keeps a free slot.
 */
public class IntHashMap<V>
{
    private int[] keys;
    private Object[] values;
    private boolean[] used;
    private int size;
    private int mask;
    private int maxFill;

    public IntHashMap() {
        this(16);
    }

    public IntHashMap(int capacity) {
        allocate(tableSize(capacity));
    }

    @SuppressWarnings("unchecked")
    public V get(int key) {
        int i = slot(key);
        return used[i] ? (V) values[i] : null;
    }

    public boolean containsKey(int key) {
        return used[slot(key)];
    }

    /** Stores the value and returns the previous one, or null. */
    @SuppressWarnings("unchecked")
    public V put(int key, V value) {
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

    /** Removes the key and returns its value, or null if absent. */
    @SuppressWarnings("unchecked")
    public V remove(int key) {
        int i = slot(key);
        if (!used[i]) {
            return null;
        }
        V old = (V) values[i];
        // Backward-shift deletion: move later entries of the probe run into the gap.
        for (int j = (i + 1) & mask; used[j]; j = (j + 1) & mask) {
            int h = hash(keys[j]);
            if (i <= j ? (i < h && h <= j) : (i < h || h <= j)) {
                continue;
            }
            keys[i] = keys[j];
            values[i] = values[j];
            i = j;
        }
        used[i] = false;
        values[i] = null;
        size--;
        return old;
    }

    public int size() {
        return size;
    }

    /** A snapshot of the keys, length size(), in no particular order. */
    public int[] keys() {
        int[] result = new int[size];
        for (int i = 0, n = 0; i < used.length; i++) {
            if (used[i]) {
                result[n++] = keys[i];
            }
        }
        return result;
    }

    public void clear() {
        Arrays.fill(used, false);
        Arrays.fill(values, null);
        size = 0;
    }

    static int tableSize(int expected) {
        long need = (long) Math.ceil(Math.max(expected, 0) / 0.75) + 1;
        int n = 4;
        while (n < need && n < (1 << 30)) {
            n <<= 1;
        }
        return n;
    }

    private void allocate(int n) {
        keys = new int[n];
        values = new Object[n];
        used = new boolean[n];
        mask = n - 1;
        maxFill = Math.min((int) (n * 0.75), n - 1);
    }

    private int hash(int key) {
        int h = key * 0x9E3779B9;
        return (h ^ (h >>> 16)) & mask;
    }

    private int slot(int key) {
        int i = hash(key);
        while (used[i] && keys[i] != key) {
            i = (i + 1) & mask;
        }
        return i;
    }

    private void rehash(int n) {
        int[] oldKeys = keys;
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
