/* Stand-in for the vendor's oracle.spatial.network.util.LongArrayList: a growable long list, written for this project. */
package oracle.spatial.network.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * Growable list of longs backed by an array. Indexes are checked against size(), not capacity.
 */
public class LongArrayList
{
    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    private long[] data;
    private int size;

    public LongArrayList() {
        this(10);
    }

    public LongArrayList(int capacity) {
        data = new long[Math.max(capacity, 0)];
    }

    /** A list holding a copy of the given values. */
    public LongArrayList(long[] values) {
        data = values.clone();
        size = values.length;
    }

    public void add(long value) {
        ensureCapacity(size + 1);
        data[size++] = value;
    }

    /** Inserts at index, shifting later elements right; index == size() appends. */
    public void add(int index, long value) {
        Objects.checkIndex(index, size + 1);
        ensureCapacity(size + 1);
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = value;
        size++;
    }

    public long get(int index) {
        Objects.checkIndex(index, size);
        return data[index];
    }

    public int size() {
        return size;
    }

    /** A copy of exactly size() elements. */
    public long[] toArray() {
        return Arrays.copyOf(data, size);
    }

    public void trimToSize() {
        if (data.length > size) {
            data = Arrays.copyOf(data, size);
        }
    }

    private void ensureCapacity(int min) {
        if (min > data.length) {
            if (min < 0 || min > MAX_ARRAY_SIZE) {
                throw new OutOfMemoryError("LongArrayList too large");
            }
            data = Arrays.copyOf(data, (int) Math.min(MAX_ARRAY_SIZE, Math.max(min, data.length * 3L / 2 + 1)));
        }
    }
}
