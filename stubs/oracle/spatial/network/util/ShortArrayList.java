/* Stand-in for the vendor's oracle.spatial.network.util.ShortArrayList: a growable short list, written for this project. */
package oracle.spatial.network.util;

/**
 * Growable list of shorts backed by an array. Indexes are checked against size(), not capacity.
 */
public class ShortArrayList extends PrimitiveArrayList<short[]>
{
    public ShortArrayList() {
        super(short.class, 10);
    }

    public void add(short value) {
        insert(size);
        data[size - 1] = value;
    }

    public short get(int index) {
        return data[at(index)];
    }

    public void set(int index, short value) {
        data[at(index)] = value;
    }

    public int size() {
        return size;
    }
}
