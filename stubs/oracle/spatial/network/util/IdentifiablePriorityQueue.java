/* Stand-in for the vendor's oracle.spatial.network.util.IdentifiablePriorityQueue: a priority queue with lookup by id, written for this project. */
package oracle.spatial.network.util;

/**
 * A priority queue whose elements can be looked up and replaced by their id.
 */
@SuppressWarnings("rawtypes")
public interface IdentifiablePriorityQueue<E extends Identifiable & Comparable> extends PriorityQueue<E>
{
    /** The queued element with this id, or null. */
    E getElement(int id);

    /**
     * Replaces the queued element with this id and restores the queue order; inserts the element
     * if the id is not queued. Returns the old element, or null.
     */
    E replaceElement(int id, E element);
}
