/* Stand-in for the vendor's oracle.spatial.network.util.ShortArrayList: a growable short list, written for this project. */
package oracle.spatial.network.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * Growable list of shorts backed by an array. Indexes are checked against size(), not capacity.
 */
public class ShortArrayList
{
    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    private short[] data = new short[10];
    private int size;

    public ShortArrayList() {
    }

    public void add(short value) {
        ensureCapacity(size + 1);
        data[size++] = value;
    }

    public short get(int index) {
        Objects.checkIndex(index, size);
        return data[index];
    }

    public short set(int index, short value) {
        Objects.checkIndex(index, size);
        short old = data[index];
        data[index] = value;
        return old;
    }

    public int size() {
        return size;
    }

    private void ensureCapacity(int min) {
        if (min > data.length) {
            if (min < 0 || min > MAX_ARRAY_SIZE) {
                throw new OutOfMemoryError("ShortArrayList too large");
            }
            data = Arrays.copyOf(data, (int) Math.min(MAX_ARRAY_SIZE, Math.max(min, data.length * 3L / 2 + 1)));
        }
    }
}
