/* Stand-in for the vendor's oracle.spatial.network.util.ByteArrayList: a growable byte list, written for this project. */
package oracle.spatial.network.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * Growable list of bytes backed by an array. Indexes are checked against size(), not capacity.
 * Growth stops at Integer.MAX_VALUE - 8 elements.
 */
public class ByteArrayList
{
    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    private byte[] data;
    private int size;

    public ByteArrayList() {
        this(10);
    }

    public ByteArrayList(int capacity) {
        data = new byte[Math.max(capacity, 0)];
    }

    public void add(byte value) {
        ensureCapacity(size + 1);
        data[size++] = value;
    }

    /** Appends all elements of the other list. */
    public void addAll(ByteArrayList other) {
        int n = other.size;
        ensureCapacity(size + n);
        System.arraycopy(other.data, 0, data, size, n);
        size += n;
    }

    public byte get(int index) {
        Objects.checkIndex(index, size);
        return data[index];
    }

    public byte set(int index, byte value) {
        Objects.checkIndex(index, size);
        byte old = data[index];
        data[index] = value;
        return old;
    }

    public int size() {
        return size;
    }

    public void clear() {
        size = 0;
    }

    /** A copy of exactly size() elements. */
    public byte[] toArray() {
        return Arrays.copyOf(data, size);
    }

    private void ensureCapacity(int min) {
        if (min > data.length) {
            if (min < 0 || min > MAX_ARRAY_SIZE) {
                throw new OutOfMemoryError("ByteArrayList too large");
            }
            data = Arrays.copyOf(data, (int) Math.min(MAX_ARRAY_SIZE, Math.max(min, data.length * 3L / 2 + 1)));
        }
    }
}
