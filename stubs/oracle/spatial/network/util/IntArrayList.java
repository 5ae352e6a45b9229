/* Stand-in for the vendor's oracle.spatial.network.util.IntArrayList: a growable int list, written for this project. */
package oracle.spatial.network.util;

/**
 * Growable list of ints backed by an array. Indexes are checked against size(), not capacity.
 */
public class IntArrayList extends PrimitiveArrayList<int[]>
{
    private static final long serialVersionUID = 1L;

    public IntArrayList() {
        this(10);
    }

    public IntArrayList(int capacity) {
        super(int.class, capacity);
    }

    public void add(int value) {
        add(size, value);
    }

    /** Inserts at index, shifting later elements right; index == size() appends. */
    public void add(int index, int value) {
        insert(index);
        data[index] = value;
    }

    public int get(int index) {
        return data[at(index)];
    }

    public void set(int index, int value) {
        data[at(index)] = value;
    }

    /** Removes the element at index, shifting later elements left. */
    public void remove(int index) {
        System.arraycopy(data, at(index) + 1, data, index, size - index - 1);
        size--;
    }

    public int size() {
        return size;
    }

    /** A copy of exactly size() elements. */
    public int[] toArray() {
        return copy(size);
    }

    public void trimToSize() {
        data = copy(size);
    }
}
