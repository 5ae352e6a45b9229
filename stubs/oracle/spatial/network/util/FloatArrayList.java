/* Stand-in for the vendor's oracle.spatial.network.util.FloatArrayList: a growable float list, written for this project. */
package oracle.spatial.network.util;

/**
 * Growable list of floats backed by an array. Indexes are checked against size(), not capacity.
 */
public class FloatArrayList extends PrimitiveArrayList<float[]>
{
    public FloatArrayList() {
        super(float.class, 10);
    }

    public void add(float value) {
        insert(size);
        data[size - 1] = value;
    }

    public float get(int index) {
        return data[at(index)];
    }

    public void set(int index, float value) {
        data[at(index)] = value;
    }

    public int size() {
        return size;
    }
}
