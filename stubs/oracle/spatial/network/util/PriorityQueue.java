/* Stand-in for the vendor's oracle.spatial.network.util.PriorityQueue: a minimum priority queue interface, written for this project. */
package oracle.spatial.network.util;

/**
 * A queue that hands out its smallest element by compareTo first. findMin and deleteMin return
 * null when the queue is empty.
 */
@SuppressWarnings("rawtypes")
public interface PriorityQueue<E extends Comparable>
{
    void insert(E element);

    E findMin();

    E deleteMin();

    boolean isEmpty();

    int size();
}
