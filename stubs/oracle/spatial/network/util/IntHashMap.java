/* Stand-in for the vendor's oracle.spatial.network.util.IntHashMap: a hash map from int keys to objects, written for this project. */
package oracle.spatial.network.util;

import java.util.HashMap;

/**
 * Map from int keys to values over a java.util.HashMap. Any int is a valid key; get returns null
 * for an absent key.
 */
public class IntHashMap<V>
{
    private final HashMap<Integer, V> map;

    public IntHashMap() {
        this(16);
    }

    public IntHashMap(int capacity) {
        map = new HashMap<>(Math.max(capacity, 0));
    }

    public V get(int key) {
        return map.get(key);
    }

    public boolean containsKey(int key) {
        return map.containsKey(key);
    }

    /** Stores the value and returns the previous one, or null. */
    public V put(int key, V value) {
        return map.put(key, value);
    }

    /** Removes the key and returns its value, or null if absent. */
    public V remove(int key) {
        return map.remove(key);
    }

    public int size() {
        return map.size();
    }

    /** A snapshot of the keys, length size(), in no particular order. */
    public int[] keys() {
        return map.keySet().stream().mapToInt(Integer::intValue).toArray();
    }

    public void clear() {
        map.clear();
    }
}
