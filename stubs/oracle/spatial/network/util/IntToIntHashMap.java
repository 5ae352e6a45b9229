/* Stand-in for the vendor's oracle.spatial.network.util.IntToIntHashMap: a hash map from int to int, written for this project. */
package oracle.spatial.network.util;

/**
 * Open-addressing (linear probing) map from int keys to int values. Any int is a valid key; get
 * returns Integer.MIN_VALUE for an absent key.
 */
public class IntToIntHashMap
{
    private int[] keys;
    private int[] values;
    private boolean[] used;
    private int size;
    private int mask;
    private int maxFill;

    public IntToIntHashMap() {
        this(16);
    }

    public IntToIntHashMap(int capacity) {
        allocate(IntHashMap.tableSize(capacity));
    }

    public int get(int key) {
        int i = slot(key);
        return used[i] ? values[i] : Integer.MIN_VALUE;
    }

    /** Stores the value and returns the previous one, or Integer.MIN_VALUE. */
    public int put(int key, int value) {
        int i = slot(key);
        if (used[i]) {
            int old = values[i];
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
        return Integer.MIN_VALUE;
    }

    /** Removes the key (used by IdentifiableBinaryHeap for its position index). */
    void remove(int key) {
        int i = slot(key);
        if (!used[i]) {
            return;
        }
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
        size--;
    }

    private void allocate(int n) {
        keys = new int[n];
        values = new int[n];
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
        int[] oldValues = values;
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
