/* Stand-in for the vendor's oracle.spatial.network.util.LongToIntHashMap: a hash map from long to int, written for this project. */
package oracle.spatial.network.util;

import java.util.HashMap;

/**
 * Map from long keys to int values over a java.util.HashMap. Any long, Long.MIN_VALUE included,
 * is a valid key; get returns Integer.MIN_VALUE for an absent key. A negative capacity means none.
 */
public class LongToIntHashMap
{
    private final HashMap<Long, Integer> map;

    public LongToIntHashMap() {
        this(16, 0.75f);
    }

    public LongToIntHashMap(int capacity, float loadFactor) {
        map = new HashMap<>(Math.max(capacity, 0), loadFactor);
    }

    public int get(long key) {
        return map.getOrDefault(key, Integer.MIN_VALUE);
    }

    /** Stores the value, overwriting any previous one. */
    public void put(long key, int value) {
        map.put(key, value);
    }
}
