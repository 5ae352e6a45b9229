/* Stand-in for the vendor's oracle.spatial.network.util.LongArrayList: a growable long list, written for this project. */
package oracle.spatial.network.util;

/**
 * Growable list of longs backed by an array. Indexes are checked against size(), not capacity.
 */
public class LongArrayList extends PrimitiveArrayList<long[]>
{
    public LongArrayList() {
        this(10);
    }

    public LongArrayList(int capacity) {
        super(long.class, capacity);
    }

    /** A list holding a copy of the given values. */
    public LongArrayList(long[] values) {
        this(0);
        data = values.clone();
        size = values.length;
    }

    public void add(long value) {
        add(size, value);
    }

    /** Inserts at index, shifting later elements right; index == size() appends. */
    public void add(int index, long value) {
        insert(index);
        data[index] = value;
    }

    public long get(int index) {
        return data[at(index)];
    }

    public int size() {
        return size;
    }

    /** A copy of exactly size() elements. */
    public long[] toArray() {
        return copy(size);
    }

    public void trimToSize() {
        data = copy(size);
    }
}
