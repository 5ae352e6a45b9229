/* Stand-in for the vendor's oracle.spatial.network.util.IntHashSet: a hash set of ints, written for this project. */
package oracle.spatial.network.util;

import java.util.Arrays;

/**
 * Open-addressing (linear probing) set of ints. Any int is a valid element. The table always
 * keeps a free slot, so a load factor of 1.0 still works.
 */
public class IntHashSet
{
    private final float loadFactor;
    private int[] keys;
    private boolean[] used;
    private int size;
    private int mask;
    private int maxFill;

    public IntHashSet() {
        this(16);
    }

    public IntHashSet(int capacity) {
        this(capacity, 0.75f);
    }

    public IntHashSet(int capacity, float loadFactor) {
        // Linear probing slows down sharply when nearly full, so higher load factors act as 0.75.
        this.loadFactor = Math.min(loadFactor, 0.75f);
        long need = (long) Math.ceil(Math.max(capacity, 0) / (double) this.loadFactor) + 1;
        int n = 4;
        while (n < need && n < (1 << 30)) {
            n <<= 1;
        }
        allocate(n);
    }

    /** Returns true if the element was not yet present. */
    public boolean add(int key) {
        int i = slot(key);
        if (used[i]) {
            return false;
        }
        if (size >= maxFill) {
            rehash(keys.length * 2);
            i = slot(key);
        }
        keys[i] = key;
        used[i] = true;
        size++;
        return true;
    }

    /** Returns true if the element was present. */
    public boolean remove(int key) {
        int i = slot(key);
        if (!used[i]) {
            return false;
        }
        // Backward-shift deletion: move later entries of the probe run into the gap.
        for (int j = (i + 1) & mask; used[j]; j = (j + 1) & mask) {
            int h = hash(keys[j]);
            if (i <= j ? (i < h && h <= j) : (i < h || h <= j)) {
                continue;
            }
            keys[i] = keys[j];
            i = j;
        }
        used[i] = false;
        size--;
        return true;
    }

    public boolean contains(int key) {
        return used[slot(key)];
    }

    public int size() {
        return size;
    }

    /** The elements in no particular order; empty when the set is empty. */
    public int[] toArray() {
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
        size = 0;
    }

    private void allocate(int n) {
        keys = new int[n];
        used = new boolean[n];
        mask = n - 1;
        maxFill = (int) Math.min((long) (n * (double) loadFactor), n - 1);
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
        boolean[] oldUsed = used;
        allocate(n);
        for (int i = 0; i < oldUsed.length; i++) {
            if (oldUsed[i]) {
                int j = slot(oldKeys[i]);
                keys[j] = oldKeys[i];
                used[j] = true;
            }
        }
    }
}
