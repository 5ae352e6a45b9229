/*
 * Loads a network stored under a directory and name, then answers path queries between points
 * given by external ids using a bidirectional Dijkstra finder. The constructor reads the network
 * info, the original CSR structure, link costs, and node and link id maps, all held for the life
 * of the object and shared by every query. Each query maps external points to internal ones
 * through the id maps and runs a new BiDijkstraShortestPathFinder. shortestPath also converts the
 * internal result back to external ids and costs, using a converter that scales by the factor
 * given at construction.
 */
package oracle.spatial.network.ch.analysis;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.analysis.PointOnNet;
import oracle.spatial.network.analysis.SpatialSubPath;
import oracle.spatial.network.analysis.SubPath;
import oracle.spatial.network.ch.io.IOUtility;
import oracle.spatial.network.ch.model.CsrNetwork;
import oracle.spatial.network.ch.model.CsrNetworkStructure;
import oracle.spatial.network.ch.model.InternalExternalCostConverter;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.NetworkInfo;
import oracle.spatial.network.ch.model.ScalingCostConverter;
import oracle.spatial.util.Logger;

public class BiDijkstraNetworkAnalyst {

  private static Logger logger = Logger.getLogger(BiDijkstraNetworkAnalyst.class.getName());

  private NetworkInfo networkInfo;
  private Network network;
  private InternalExternalIdMap nodeIdMap;
  private InternalExternalIdMap linkIdMap;
  private InternalExternalCostConverter costConverter;

  private boolean useDualNetwork;
  private ExecutorService executor;

  public BiDijkstraNetworkAnalyst(String dir, String name, double scale) 
    throws IOException, NetworkAccessException {

    this.init(dir, name, scale);
  }
  private void init(String dir, String name, double scale)
    throws IOException, NetworkAccessException {

    this.networkInfo = IOUtility.readNetworkInfo(dir, name);
    CsrNetworkStructure structure = 
      IOUtility.readOriginalNetworkStructure(dir, name);
    int[] linkCosts = IOUtility.readLinkCost(dir, name);

    // The network combines the original structure and the link costs read from file with a
    // zero-filled int array sized to the node count.
    this.network = new CsrNetwork(structure, new int[structure.getNumberOfNodes()], linkCosts);

    // The timer covers only loading the id maps; the network files are read before it starts.
    long start = System.currentTimeMillis();


    nodeIdMap = IOUtility.readNodeIdMap(dir, name);
    linkIdMap = IOUtility.readLinkIdMap(dir, name);
    // Costs are converted between internal and external units by scaling with the given factor.
    costConverter = new ScalingCostConverter(scale);

    long timeToLoad = System.currentTimeMillis() - start;
    logger.info("Time to load id maps: " + timeToLoad / 1000d + "s");

  }

  public SubPath shortestPath(PointOnNet[] sourcePoints,
                             PointOnNet[] targetPoints, 
                             Direction direction) 
                          throws NetworkAccessException, 
                                 NetworkAnalysisException {
    SubPath subPath = null;

    // External node and link ids of the points are mapped to internal ids before searching.
    oracle.spatial.network.ch.model.PointOnNet[] sources =
      AnalysisUtility.externalToInternalPointOnNet(sourcePoints, 
                                                   this.nodeIdMap,
                                                   this.linkIdMap);
    oracle.spatial.network.ch.model.PointOnNet[] targets =
      AnalysisUtility.externalToInternalPointOnNet(targetPoints,
                      this.nodeIdMap, this.linkIdMap);
    oracle.spatial.network.ch.model.SubPath internalSubPath =
      (new BiDijkstraShortestPathFinder(this.network, null, sources, targets,
                                        direction, this.useDualNetwork))
                                        .computeShortestPath();
    // The external path is marked undirected whenever the network reports it is not directed.
    boolean isUndirected = this.network.isDirected() ? false : true;
    subPath = 
      AnalysisUtility.internalToExternalSubPath(internalSubPath,
                                                this.nodeIdMap, this.linkIdMap,
                                                this.costConverter,
                                                isUndirected);
    return subPath;
  }

  public SpatialSubPath spatialShortestPath(PointOnNet[] sourcePoints,
                             PointOnNet[] targetPoints, 
                             Direction direction) 
                                          throws NetworkAccessException, 
                                                 NetworkAnalysisException {
    return null;
  }

  /**
   * Returns the finder's internal cost as is; only shortestPath passes results through
   * costConverter.
   */
  public int shortestPathCost(PointOnNet[] sourcePoints, PointOnNet[] targetPoints, 
                              Direction direction) 
                          throws NetworkAccessException, NetworkAnalysisException  {
    int cost = 0;

    oracle.spatial.network.ch.model.PointOnNet[] sources =
      AnalysisUtility.externalToInternalPointOnNet(sourcePoints, 
                                                   this.nodeIdMap,
                                                   this.linkIdMap);
    oracle.spatial.network.ch.model.PointOnNet[] targets =
      AnalysisUtility.externalToInternalPointOnNet(targetPoints,
                      this.nodeIdMap, this.linkIdMap);

    BiDijkstraShortestPathFinder finder =
      new BiDijkstraShortestPathFinder(this.network, null, 
                                       sources, targets,
                                       direction, this.useDualNetwork);
    cost = finder.computeShortestPathCost();

    return cost;
  }
}
