package oracle.spatial.network.ch.io;

import oracle.spatial.network.ch.model.DynamicNetwork;
import oracle.spatial.network.ch.model.InternalExternalCostConverter;
import oracle.spatial.network.ch.model.InternalExternalIdMap;

/**
 * Loads a network from a file to memory. This interface provides an API to
 * network sources that expose data as part of a network, but which do not
 * support edit operations on the network.
 */
public interface NetworkLoader {
   
   /**
    * Loads the network from the underlying source.
    * 
    * @param directed
    * @param convert
    * @param nodeIdMap
    * @param linkIdMap
    * @throws oracle.spatial.network.analysis.NetworkAccessException
    */
   public DynamicNetwork loadNetwork(
         boolean directed, 
         InternalExternalCostConverter convert,
         InternalExternalIdMap nodeIdMap, 
         InternalExternalIdMap linkIdMap
   ) throws oracle.spatial.network.analysis.NetworkAccessException;

}
