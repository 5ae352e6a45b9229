/* Stand-in for the vendor's oracle.spatial.network.util.LongToIntBSTMap: a read-only long-to-index lookup, written for this project. */
package oracle.spatial.network.util;

import java.util.Arrays;

/**
 * Read-only reverse index of a long array: get(key) is the index i with keys[i] == key, else
 * Integer.MIN_VALUE. The given array is neither kept nor modified; lookups binary-search a sorted
 * copy. If a key occurs more than once, the last index wins.
 */
public class LongToIntBSTMap
{
    private final long[] sortedKeys;
    private final int[] indexes;

    public LongToIntBSTMap(long[] keys) {
        sortedKeys = keys.clone();
        Arrays.sort(sortedKeys);
        indexes = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            indexes[find(keys[i])] = i;
        }
    }

    public int get(long key) {
        int p = find(key);
        return p < 0 ? Integer.MIN_VALUE : indexes[p];
    }

    /** Position of the first occurrence of key in sortedKeys, or -1. */
    private int find(long key) {
        int p = Arrays.binarySearch(sortedKeys, key);
        if (p < 0) {
            return -1;
        }
        while (p > 0 && sortedKeys[p - 1] == key) {
            p--;
        }
        return p;
    }
}
