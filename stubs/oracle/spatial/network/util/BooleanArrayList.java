/* Stand-in for the vendor's oracle.spatial.network.util.BooleanArrayList: a growable boolean list, written for this project. */
package oracle.spatial.network.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * Growable list of booleans backed by an array. Indexes are checked against the element count,
 * not capacity.
 */
public class BooleanArrayList implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    private boolean[] data;
    private int size;

    public BooleanArrayList() {
        this(10);
    }

    public BooleanArrayList(int capacity) {
        data = new boolean[Math.max(capacity, 0)];
    }

    public void add(boolean value) {
        ensureCapacity(size + 1);
        data[size++] = value;
    }

    public boolean get(int index) {
        Objects.checkIndex(index, size);
        return data[index];
    }

    public boolean set(int index, boolean value) {
        Objects.checkIndex(index, size);
        boolean old = data[index];
        data[index] = value;
        return old;
    }

    /** A copy of exactly the stored elements. */
    public boolean[] toArray() {
        return Arrays.copyOf(data, size);
    }

    private void ensureCapacity(int min) {
        if (min > data.length) {
            if (min < 0 || min > MAX_ARRAY_SIZE) {
                throw new OutOfMemoryError("BooleanArrayList too large");
            }
            data = Arrays.copyOf(data, (int) Math.min(MAX_ARRAY_SIZE, Math.max(min, data.length * 3L / 2 + 1)));
        }
    }
}
