/* Stand-in for the vendor's oracle.spatial.network.util.BinaryHeap: an array-based binary min-heap, written for this project. */
package oracle.spatial.network.util;

import java.util.Arrays;

/**
 * Binary min-heap ordered by compareTo; equal elements come out in no particular order.
 * findMin and deleteMin return null when the heap is empty.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class BinaryHeap<E extends Comparable> implements PriorityQueue<E>
{
    private Object[] heap;
    private int size;

    public BinaryHeap() {
        this(16);
    }

    public BinaryHeap(int capacity) {
        heap = new Object[Math.max(capacity, 1)];
    }

    public void insert(E element) {
        if (size == heap.length) {
            heap = Arrays.copyOf(heap, heap.length * 2);
        }
        place(size, element);
        siftUp(size++);
    }

    public E findMin() {
        return size == 0 ? null : (E) heap[0];
    }

    public E deleteMin() {
        if (size == 0) {
            return null;
        }
        E min = (E) heap[0];
        Object last = heap[--size];
        heap[size] = null;
        if (size > 0) {
            place(0, last);
            siftDown(0);
        }
        return min;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int size() {
        return size;
    }

    /** The element at a heap position, for subclasses. */
    E elementAt(int pos) {
        return (E) heap[pos];
    }

    /** Stores an element at a heap position; subclasses override to track positions. */
    void place(int pos, Object element) {
        heap[pos] = element;
    }

    /** Moves the element at pos up while it is smaller than its parent; returns its new position. */
    int siftUp(int pos) {
        Object e = heap[pos];
        while (pos > 0) {
            int parent = (pos - 1) >>> 1;
            if (((Comparable) e).compareTo(heap[parent]) >= 0) {
                break;
            }
            place(pos, heap[parent]);
            pos = parent;
        }
        place(pos, e);
        return pos;
    }

    /** Moves the element at pos down while a child is smaller. */
    void siftDown(int pos) {
        Object e = heap[pos];
        int half = size >>> 1;
        while (pos < half) {
            int child = 2 * pos + 1;
            if (child + 1 < size && ((Comparable) heap[child + 1]).compareTo(heap[child]) < 0) {
                child++;
            }
            if (((Comparable) e).compareTo(heap[child]) <= 0) {
                break;
            }
            place(pos, heap[child]);
            pos = child;
        }
        place(pos, e);
    }
}
