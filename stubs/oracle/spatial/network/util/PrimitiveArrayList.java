/* Stand-in helper for the vendor's oracle.spatial.network.util primitive lists (IntArrayList, LongArrayList, ...): the growable array they share, written for this project. */
package oracle.spatial.network.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Objects;

/**
 * A primitive array A (int[], long[], ...) filled up to size. Indexes are checked against size,
 * not capacity; growth stops at Integer.MAX_VALUE - 8 elements.
 */
abstract class PrimitiveArrayList<A> implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    A data;
    int size;

    @SuppressWarnings("unchecked")
    PrimitiveArrayList(Class<?> type, int capacity) {
        data = (A) Array.newInstance(type, Math.max(capacity, 0));
    }

    /** Checks index against size and returns it. */
    int at(int index) {
        return Objects.checkIndex(index, size);
    }

    /** Opens a slot at index, shifting later elements right; index == size appends. */
    void insert(int index) {
        Objects.checkIndex(index, size + 1);
        grow(size + 1);
        System.arraycopy(data, index, data, index + 1, size - index);
        size++;
    }

    void grow(int min) {
        int capacity = Array.getLength(data);
        if (min > capacity) {
            if (min < 0 || min > MAX_ARRAY_SIZE) {
                throw new OutOfMemoryError("list too large");
            }
            data = copy((int) Math.min(MAX_ARRAY_SIZE, Math.max(min, capacity * 3L / 2 + 1)));
        }
    }

    /** A new array of the given length holding the elements that fit. */
    @SuppressWarnings("unchecked")
    A copy(int length) {
        A copy = (A) Array.newInstance(data.getClass().getComponentType(), length);
        System.arraycopy(data, 0, copy, 0, Math.min(size, length));
        return copy;
    }
}
