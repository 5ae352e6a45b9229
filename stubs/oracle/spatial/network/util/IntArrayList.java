/* Stand-in for the vendor's oracle.spatial.network.util.IntArrayList: a growable int list, written for this project. */
package oracle.spatial.network.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * Growable list of ints backed by an array. Indexes are checked against size(), not capacity.
 */
public class IntArrayList implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    private int[] data;
    private int size;

    public IntArrayList() {
        this(10);
    }

    public IntArrayList(int capacity) {
        data = new int[Math.max(capacity, 0)];
    }

    public void add(int value) {
        ensureCapacity(size + 1);
        data[size++] = value;
    }

    /** Inserts at index, shifting later elements right; index == size() appends. */
    public void add(int index, int value) {
        Objects.checkIndex(index, size + 1);
        ensureCapacity(size + 1);
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = value;
        size++;
    }

    public int get(int index) {
        Objects.checkIndex(index, size);
        return data[index];
    }

    public int set(int index, int value) {
        Objects.checkIndex(index, size);
        int old = data[index];
        data[index] = value;
        return old;
    }

    /** Removes the element at index, shifting later elements left, and returns it. */
    public int remove(int index) {
        Objects.checkIndex(index, size);
        int old = data[index];
        System.arraycopy(data, index + 1, data, index, size - index - 1);
        size--;
        return old;
    }

    public int size() {
        return size;
    }

    /** A copy of exactly size() elements. */
    public int[] toArray() {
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
                throw new OutOfMemoryError("IntArrayList too large");
            }
            data = Arrays.copyOf(data, (int) Math.min(MAX_ARRAY_SIZE, Math.max(min, data.length * 3L / 2 + 1)));
        }
    }
}
