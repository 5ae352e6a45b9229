/*
 * Declares one operation that builds a geometry from start node records, a maximum level, a
 * maximum cost and a search direction, plus three distinct int codes named PARTITION, DIJKSTRA and
 * DIAL.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;

public interface WithinCostPolygonAlgorithm {
    public static final int PARTITION = 1;
    public static final int DIJKSTRA  = 2;
    public static final int DIAL = 3;

    public JGeometry withinCostPolygon(SearchNodeInfo[] initialNodeInfo, int maxLevel, double maxCost, Direction direction) throws NetworkAnalysisException, NetworkAccessException;
}
