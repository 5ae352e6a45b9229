/* Stand-in for the vendor's oracle.spatial.network.util.Identifiable: an object with an int id, written for this project. */
package oracle.spatial.network.util;

/**
 * An object identified by an int id, e.g. a node id in a search queue.
 */
public interface Identifiable
{
    int getId();
}
