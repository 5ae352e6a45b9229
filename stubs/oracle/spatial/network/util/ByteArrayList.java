/* Stand-in for the vendor's oracle.spatial.network.util.ByteArrayList: a growable byte list, written for this project. */
package oracle.spatial.network.util;

/**
 * Growable list of bytes backed by an array. Indexes are checked against size(), not capacity.
 * Growth stops at Integer.MAX_VALUE - 8 elements.
 */
public class ByteArrayList extends PrimitiveArrayList<byte[]>
{
    public ByteArrayList() {
        this(10);
    }

    public ByteArrayList(int capacity) {
        super(byte.class, capacity);
    }

    public void add(byte value) {
        insert(size);
        data[size - 1] = value;
    }

    /** Appends all elements of the other list. */
    public void addAll(ByteArrayList other) {
        grow(size + other.size);
        System.arraycopy(other.data, 0, data, size, other.size);
        size += other.size;
    }

    public byte get(int index) {
        return data[at(index)];
    }

    public void set(int index, byte value) {
        data[at(index)] = value;
    }

    public int size() {
        return size;
    }

    public void clear() {
        size = 0;
    }

    /** A copy of exactly size() elements. */
    public byte[] toArray() {
        return copy(size);
    }
}
