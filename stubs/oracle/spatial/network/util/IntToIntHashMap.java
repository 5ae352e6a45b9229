/* Stand-in for the vendor's oracle.spatial.network.util.IntToIntHashMap: a hash map from int to int, written for this project. */
package oracle.spatial.network.util;

import java.util.HashMap;

/**
 * Map from int keys to int values over a java.util.HashMap. Any int is a valid key; get returns
 * Integer.MIN_VALUE for an absent key.
 */
public class IntToIntHashMap
{
    private final HashMap<Integer, Integer> map;

    public IntToIntHashMap() {
        this(16);
    }

    public IntToIntHashMap(int capacity) {
        map = new HashMap<>(Math.max(capacity, 0));
    }

    public int get(int key) {
        return map.getOrDefault(key, Integer.MIN_VALUE);
    }

    public void put(int key, int value) {
        map.put(key, value);
    }
}
