package oracle.spatial.network.ch.io;

/**
 * An interface that concrete classes can implement in order to
 * make short userdata available to other components for random access (e.g.
 * pricing).
 */
public interface ShortUserDataReader {

   /**
    * Reads user data identified by the address and returns the value. If the
    * row identified by the address cannot be found, return 0.
    * 
    * @param address
    * @throws oracle.spatial.network.analysis.NetworkAccessException
    */
   short readShort(int address) throws oracle.spatial.network.analysis.NetworkAccessException;

   /**
    * Reads user data identified by the row addresses and returns the values as
    * an array. If a user data row identified by a row address cannot be found,
    * 0 is return for this row.
    * 
    * @param addresses
    * @throws oracle.spatial.network.analysis.NetworkAccessException
    */
   short[] readShortArray(int[] addresses) throws oracle.spatial.network.analysis.NetworkAccessException;
}
