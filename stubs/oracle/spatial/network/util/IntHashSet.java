/* Stand-in for the vendor's oracle.spatial.network.util.IntHashSet: a hash set of ints, written for this project. */
package oracle.spatial.network.util;

import java.util.HashSet;

/**
 * Set of ints over a java.util.HashSet. Any int is a valid element.
 */
public class IntHashSet
{
    private final HashSet<Integer> set;

    public IntHashSet() {
        this(16);
    }

    public IntHashSet(int capacity) {
        this(capacity, 0.75f);
    }

    public IntHashSet(int capacity, float loadFactor) {
        set = new HashSet<>(Math.max(capacity, 0), loadFactor);
    }

    /** Returns true if the element was not yet present. */
    public boolean add(int key) {
        return set.add(key);
    }

    /** Returns true if the element was present. */
    public boolean remove(int key) {
        return set.remove(key);
    }

    public boolean contains(int key) {
        return set.contains(key);
    }

    public int size() {
        return set.size();
    }

    /** The elements in no particular order; empty when the set is empty. */
    public int[] toArray() {
        return set.stream().mapToInt(Integer::intValue).toArray();
    }

    public void clear() {
        set.clear();
    }
}
