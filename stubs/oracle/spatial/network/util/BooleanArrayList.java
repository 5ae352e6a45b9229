/* Stand-in for the vendor's oracle.spatial.network.util.BooleanArrayList: a growable boolean list, written for this project. */
package oracle.spatial.network.util;

/**
 * Growable list of booleans backed by an array. Indexes are checked against the element count,
 * not capacity.
 */
public class BooleanArrayList extends PrimitiveArrayList<boolean[]>
{
    private static final long serialVersionUID = 1L;

    public BooleanArrayList() {
        this(10);
    }

    public BooleanArrayList(int capacity) {
        super(boolean.class, capacity);
    }

    public void add(boolean value) {
        insert(size);
        data[size - 1] = value;
    }

    public boolean get(int index) {
        return data[at(index)];
    }

    public void set(int index, boolean value) {
        data[at(index)] = value;
    }

    /** A copy of exactly the stored elements. */
    public boolean[] toArray() {
        return copy(size);
    }
}
