/* Stand-in for the vendor's oracle.spatial.network.util.IdentifiableBinaryHeap: a binary min-heap with lookup by id, written for this project. */
package oracle.spatial.network.util;

import java.util.HashMap;

/**
 * Binary min-heap that also indexes its elements by id (a hash index, so ids need not be below
 * the capacity). Inserting an id that is already queued keeps whichever of the two elements is
 * smaller (the new one on ties), so the queue never holds two elements with one id.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class IdentifiableBinaryHeap<E extends Identifiable & Comparable> extends BinaryHeap<E>
    implements IdentifiablePriorityQueue<E>
{
    private final HashMap<Integer, Integer> positions;

    public IdentifiableBinaryHeap(int capacity) {
        super(capacity);
        positions = new HashMap<>(Math.max(capacity, 0));
    }

    @Override
    public void insert(E element) {
        Integer pos = positions.get(element.getId());
        if (pos == null) {
            super.insert(element);
        } else if (element.compareTo(elementAt(pos)) <= 0) {
            replaceAt(pos, element);
        }
    }

    @Override
    public E deleteMin() {
        E min = super.deleteMin();
        if (min != null) {
            positions.remove(min.getId());
        }
        return min;
    }

    public E getElement(int id) {
        Integer pos = positions.get(id);
        return pos == null ? null : elementAt(pos);
    }

    /**
     * Replaces the element queued under id, moving the new one up or down as its key requires;
     * inserts it if the id is not queued. Returns the old element, or null.
     */
    public E replaceElement(int id, E element) {
        Integer pos = positions.get(id);
        if (pos == null) {
            super.insert(element);
            return null;
        }
        return replaceAt(pos, element);
    }

    private E replaceAt(int pos, E element) {
        E old = elementAt(pos);
        positions.remove(old.getId());
        place(pos, element);
        siftDown(siftUp(pos));
        return old;
    }

    @Override
    void place(int pos, Object element) {
        super.place(pos, element);
        positions.put(((Identifiable) element).getId(), pos);
    }
}
