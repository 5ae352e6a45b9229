/* Stand-in for the vendor's oracle.spatial.network.util.FloatArrayList: a growable float list, written for this project. */
package oracle.spatial.network.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * Growable list of floats backed by an array. Indexes are checked against size(), not capacity.
 */
public class FloatArrayList
{
    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    private float[] data = new float[10];
    private int size;

    public FloatArrayList() {
    }

    public void add(float value) {
        ensureCapacity(size + 1);
        data[size++] = value;
    }

    public float get(int index) {
        Objects.checkIndex(index, size);
        return data[index];
    }

    public float set(int index, float value) {
        Objects.checkIndex(index, size);
        float old = data[index];
        data[index] = value;
        return old;
    }

    public int size() {
        return size;
    }

    private void ensureCapacity(int min) {
        if (min > data.length) {
            if (min < 0 || min > MAX_ARRAY_SIZE) {
                throw new OutOfMemoryError("FloatArrayList too large");
            }
            data = Arrays.copyOf(data, (int) Math.min(MAX_ARRAY_SIZE, Math.max(min, data.length * 3L / 2 + 1)));
        }
    }
}
