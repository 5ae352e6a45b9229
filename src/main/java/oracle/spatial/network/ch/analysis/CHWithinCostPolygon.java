/*
 * Builds a polygon around the area reachable within a cost bound from a set of start points on a
 * contraction hierarchy. A CHWithinCostDijkstra first expands from the start points and sorts the
 * settled nodes into two lists according to a buffer-reduced bound. From each node in the first
 * list, a second downward search then adds nodes still reachable within the remaining cost. All
 * collected nodes are read as geometries and passed with the first start point's geometry to the
 * ConcaveHullGenerator.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.io.GeometryReader;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.util.IntArrayList;
import oracle.spatial.network.util.IntHashSet;
import oracle.spatial.util.Logger;

class CHWithinCostPolygon implements WithinCostPolygonAlgorithm {
	private static final Logger logger = Logger.getLogger(CHWithinCostPolygon.class.getName());
    protected Network network;
    protected GeometryReader nodeGeometryReader;
    protected ConcaveHullGenerator concaveHullGenerator;

    public CHWithinCostPolygon(Network network, GeometryReader nodeGeometryReader, ConcaveHullGenerator concaveHullGenerator) {
        this.network = network;
        this.nodeGeometryReader = nodeGeometryReader;
        this.concaveHullGenerator = concaveHullGenerator;
    }
    
    /**
     * Returns the ids of all nodes gathered by the upward search and the downward searches,
     * without duplicates since they go through an IntHashSet.
     */
    protected int[] withinCostNodes(SearchNodeInfo[] startPoints, int costBound, double buffer, Direction direction)
                      throws NetworkAnalysisException {
        CHWithinCostDijkstra dijkstra = new CHWithinCostDijkstra(network, direction, costBound, null);

        IntArrayList withinCostNodes = new IntArrayList();
        IntArrayList withinCostNodesRecheck = new IntArrayList();

        try {
            dijkstra.initSingleSearch(startPoints);

            int numberOfIterations = 0;
            int prevCost = Integer.MIN_VALUE;
            PathToNode currentNode = dijkstra.getNextNodeToExpand(); 
            while(currentNode != null) {
                numberOfIterations++;
                int currNodeId = currentNode.getId();
                dijkstra.logExpandedNode(currNodeId, direction);

                // The bound shrinks by the buffer fraction, with the percentage cut to an int,
                // e.g. 1000 * (int)(100 - 12.3) / 100 = 1000 * 87 / 100 = 870. costBound * 87 is
                // computed in long.
                if(dijkstra.expandForWithinCostNodes(currentNode, (int)((long)costBound*(int)(100.0 - buffer*100)/100))) {
                    // Nodes where the expansion reports true under the reduced bound are the ones
                    // later used as seeds for downward searches.
                    withinCostNodes.add(currNodeId);
                } else {
                    // Other settled nodes still end up in the result, but no downward search
                    // starts from them.
                    withinCostNodesRecheck.add(currNodeId);
                }
                
                currentNode = dijkstra.getNextNodeToExpand();
            }

            // This set is shared by every downward search, so nodes found by an earlier search are
            // skipped by later ones.
            IntHashSet nodesToExclude = new IntHashSet();
        
            for(int i = 0; i < withinCostNodes.size(); i++) {
                int nodeId = withinCostNodes.get(i);
                PathToNode n = dijkstra.getVisitedNode(nodeId);
                // Each downward search gets only the cost left after reaching its seed.
                downwardSearchForWithinCostNodes(nodeId, n.getCost(), costBound, nodesToExclude, direction);
            }
        
            // Seed and recheck nodes are added after the downward searches so that those searches
            // are not blocked from passing through them.
            for(int i = 0; i < withinCostNodes.size(); i++) {
                nodesToExclude.add(withinCostNodes.get(i));
            }
            for(int i = 0; i < withinCostNodesRecheck.size(); i++) {
                nodesToExclude.add(withinCostNodesRecheck.get(i));
            }
            return nodesToExclude.toArray();
            
        } catch (NetworkAccessException e) {
            e.printStackTrace();
            throw new NetworkAnalysisException(e);
        } catch(Throwable t) {
            t.printStackTrace();
            throw new NetworkAnalysisException(t);
        }
    }
    
    private void downwardSearchForWithinCostNodes(int startNodeId, int startCost, int costBound, IntHashSet nodesToExclude, Direction direction) throws NetworkAccessException {
        // Remaining budget, for example 1000 - 870 = 130 for a seed reached at cost 870. It is
        // also the bound given to the search.
        int currCostBound = costBound - startCost;
        CHWithinCostDijkstra dijkstra = new CHWithinCostDijkstra(network, direction, currCostBound, nodesToExclude);
        dijkstra.initMultipleSearch(startNodeId);
        
        PathToNode currentNode = dijkstra.getNextNodeToExpand(); 
        while(currentNode != null) {
            int currNodeId = currentNode.getId();
            dijkstra.expandForWithinCostNodes(currentNode, currCostBound);
            // Every node taken off the queue is recorded, including the seed itself.
            nodesToExclude.add(currNodeId);
            currentNode = dijkstra.getNextNodeToExpand();
        }
    }

    @Override
    public JGeometry withinCostPolygon(SearchNodeInfo[] startPoints, int costBound, double buffer, Direction direction)
            throws NetworkAnalysisException {
        // Node collection happens before the try, so its NetworkAnalysisException passes through
        // unwrapped.
        int[] withinCostNodes = withinCostNodes(startPoints, costBound, buffer, direction);
        
        try {
            JGeometry[] geometries = nodeGeometryReader.readGeometries(withinCostNodes);
            // Only the first start point's node geometry is used as the hull's start point. An
            // empty startPoints array throws here and is wrapped in NetworkAnalysisException.
            JGeometry startPoint = nodeGeometryReader.readGeometry(startPoints[0].getNodeId());
            
            long time = System.currentTimeMillis();
            // Always called with isOptimized false.
            JGeometry polygon = concaveHullGenerator.concaveHull(geometries, startPoint, false);
            logger.debug("Time for concaveHull " + (System.currentTimeMillis() - time));
            return polygon;
        } catch (Exception e) {
            throw new NetworkAnalysisException(e);
        }
    }

}
