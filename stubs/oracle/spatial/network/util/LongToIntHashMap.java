/* Stand-in for the vendor's oracle.spatial.network.util.LongToIntHashMap: a hash map from long to int, written for this project. */
package oracle.spatial.network.util;

/**
 * Open-addressing (linear probing) map from long keys to int values. Any long, Long.MIN_VALUE
 * included, is a valid key; get returns Integer.MIN_VALUE for an absent key. A negative capacity
 * means the default; the table always keeps a free slot, so a load factor of 1.0 still works.
 */
public class LongToIntHashMap
{
    private final float loadFactor;
    private long[] keys;
    private int[] values;
    private boolean[] used;
    private int size;
    private int mask;
    private int maxFill;

    public LongToIntHashMap() {
        this(16, 0.75f);
    }

    public LongToIntHashMap(int capacity, float loadFactor) {
        // Linear probing slows down sharply when nearly full, so higher load factors act as 0.75.
        this.loadFactor = Math.min(loadFactor, 0.75f);
        long need = (long) Math.ceil((capacity < 0 ? 16 : capacity) / (double) this.loadFactor) + 1;
        int n = 4;
        while (n < need && n < (1 << 30)) {
            n <<= 1;
        }
        allocate(n);
    }

    public int get(long key) {
        int i = slot(key);
        return used[i] ? values[i] : Integer.MIN_VALUE;
    }

    /** Stores the value, overwriting any previous one, and returns the previous one or Integer.MIN_VALUE. */
    public int put(long key, int value) {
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

    private void allocate(int n) {
        keys = new long[n];
        values = new int[n];
        used = new boolean[n];
        mask = n - 1;
        maxFill = (int) Math.min((long) (n * (double) loadFactor), n - 1);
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
