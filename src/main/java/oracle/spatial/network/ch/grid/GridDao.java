/*
 * Builds a multi-level grid over a network's nodes, turns a level's cells into network points, and
 * saves or loads a finished grid with Java serialization. generateGrid converts each requested
 * cell size to degrees and splits the given MBR into cells for each size. It places each node in a
 * cell by binary search on the cell bounds, averages each cell's node coordinates and snaps that
 * average to a node through R-trees, storing the result as a Cell. Where boolean link user data
 * exists, a cell also records a highway node chosen by contraction hierarchy level. The remaining
 * private helpers offer other ways to pick a centroid node, including a locally packed R-tree and
 * two spatial SQL queries against a node table.
 */
package oracle.spatial.network.ch.grid;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.PointOnNet;
import oracle.spatial.network.ch.analysis.ContractionHierarchyNetworkAnalyst;
import oracle.spatial.network.ch.io.BooleanUserDataReader;
import oracle.spatial.network.ch.io.GeometryReader;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.LinkIteratorForNode;
import oracle.spatial.util.Logger;
import oracle.spatial.util.RTree;

/**
 * GridDao generate, save and load grid file
 *
 */
public class GridDao {

    /**
     * Dimension passed to the local RTree built in findCentroidNodeId.
     */
    private static final int dim = 2;
    /**
     * Spatial reference id given to the diagonal line built in mbrDiagonalDistance; the SQL text
     * in the database lookups writes the same value literally instead of reading this field.
     */
    private static final int srid = 8307;
    protected static final String GRID_FILE_NAME = "grid.bin";

    // MBR for whole North America
    private static final double[] globalNaMbr = { -125, 24, -65, 50 };

    private static Logger logger = Logger.getLogger(GridDao.class.getName());

    /**
     * Flattens a grid level into network points in row-major order and skips null cells. The array
     * length therefore equals the number of non-null cells, and a position no longer maps back to
     * a row and column. Each cell's internal centroid node id is converted to its external id
     * through nodeMap before the PointOnNet is made.
     */
    static protected PointOnNet[] cellsToPointOnNets(InternalExternalIdMap nodeMap, Cell[][] cells) {
        List<PointOnNet> points = new ArrayList<PointOnNet>();

        for (int i = 0; i < cells.length; i ++) {
            for (int j = 0; j < cells[i].length; j ++) {
                Cell cell = cells[i][j];
                if (cell != null) {
                    int nodeId = cell.getNodeId();
                    long externalId = nodeMap.getExternalId(nodeId);
                    PointOnNet point = new PointOnNet(externalId);
                    points.add(point);
                }
            }
        }
        PointOnNet[] returnedPoints = new PointOnNet[points.size()];
        for (int i = 0; i < returnedPoints.length; i ++) {
            returnedPoints[i] = points.get(i);
        }
        return returnedPoints;
    }

    /**
     * Flattens a level like the two-argument overload, but when randomPOINFlag is true a cell that
     * carries highway centroid coordinates contributes its highway node instead of its plain
     * centroid node. Cells without highway coordinates fall back to the centroid node, so the flag
     * never changes the output length.
     */
    static protected PointOnNet[] cellsToPointOnNets(InternalExternalIdMap nodeMap, Cell[][] cells,
                                                     boolean randomPOINFlag) {
        List<PointOnNet> points = new ArrayList<PointOnNet>();

        for (int i = 0; i < cells.length; i ++) {
            for (int j = 0; j < cells[i].length; j ++) {
                Cell cell = cells[i][j];
                if (cell != null) {
                    int nodeId = cell.getNodeId();
                    if (randomPOINFlag) {
                        // generateGrid sets the highway coordinates only together with the highway
                        // node id, so their presence is the test that a highway id is set.
                        if (cell.getCentroidNodeCoordsHighway() != null) {
                            nodeId = cell.getNodeIdHighway();
                        }
                    }
                    long externalId = nodeMap.getExternalId(nodeId);
                    PointOnNet point = new PointOnNet(externalId);
                    points.add(point);
                }
            }
        }
        PointOnNet[] returnedPoints = new PointOnNet[points.size()];
        for (int i = 0; i < returnedPoints.length; i ++) {
            returnedPoints[i] = points.get(i);
        }
        return returnedPoints;
    }

    /**
     * Builds one grid level per entry of cellSize. Returns null when cellSize is null or empty,
     * when theMBR is not four values, or when any exception occurs during generation; the
     * exception's stack trace is printed. theMBR is indexed as min x, min y, max x, max y, and the
     * returned Grid keeps the original cellSize distances, not the converted degree intervals.
     */
    public static Grid generateGrid(ContractionHierarchyNetworkAnalyst anal,
                                    double[] theMBR, double[] cellSize) {
        if (cellSize == null || cellSize.length == 0) {
            return null;
        }
        if (theMBR == null || theMBR.length != 4) {
            return null;
        }
        InternalExternalIdMap nodeMap = anal.getUserDataManager().getNodeIdMap();
        GeometryReader geomReader = anal.getUserDataManager().getNodeGeometryReader();
        try {
            // Gives one degree interval per requested size; the level index i below runs over
            // these, so results and cellNum line up with cellSize.
            double[] degreeInterval = Grid.distances2Degrees(cellSize);
            int size = degreeInterval.length;
            Cell[][][] results = new Cell[size][][];
            int cellNum[] = new int[size];

            int nodeNumber = nodeMap.size();

            logger.debug("theMBR:" + Arrays.toString(theMBR) + "");

            // The small rtrees are built on the cells of the first interval
            double[][][] smallestMBR = Grid.splitMBR(theMBR, degreeInterval[0], degreeInterval[0]);
            // The small R-trees are laid out on the row and column counts of the first level, so
            // degreeInterval[0] decides their partition whatever the later sizes are.
            int smallerRow = smallestMBR.length;
            int smallestColumn = smallestMBR[0].length;

            // Holds a nanosecond timestamp in a double despite its name; differences are divided
            // by 1,000,000 to log milliseconds.
            double nodeGeometryReader = System.nanoTime();

            List<RTree> rtrees = RTreeUtil.buildSmallRTreeList(nodeMap, geomReader, smallerRow, smallestColumn);

            double builtRTreeList = System.nanoTime();
            double buildRTreeListTime = (builtRTreeList - nodeGeometryReader)/1000000;
            logger.info("Loading and building small RTree list takes " + buildRTreeListTime + " ms.\n");

            double timeBeforeBuildGlobalRTree = System.nanoTime();
            // The global tree is built over the small trees once and reused by every snap in all
            // levels.
            RTree globalRTree = RTreeUtil.buildGlobalRTree(rtrees);
            double timeAfterBuildGlobalRTree = System.nanoTime();
            double buildGlobalRTreeTime = (timeAfterBuildGlobalRTree - timeBeforeBuildGlobalRTree)/1000000;

            logger.info("Build global rtree takes " + buildGlobalRTreeTime + " ms.\n");

            for (int i = 0; i < size; i ++) {
                // Expected cells formed from degreeInterval[i]
                double cellInterval = degreeInterval[i];

                // Split the whole area into different cells with current inteval
                double[][][] mbrs = Grid.splitMBR(theMBR, cellInterval, cellInterval);

                // splitMBR returns a row-by-column array of four-value cell MBRs. The binary
                // searches below read row bounds on y from column 0 and column bounds on x from
                // row 0.
                int row = mbrs.length;
                int col = mbrs[0].length;
                logger.debug("\n" + "row = " + row + ", col = " + col + "\n");
                // Counts the cells that end up with a Cell object; cells skipped for having no
                // nodes or for a failed snap are not counted. The count becomes cellNum[i].
                int validCellCount = 0;
                results[i] = new Cell[row][col];
                for (int j = 0; j < row; j ++) {
                    for (int k = 0; k < col; k ++) {
                        results[i][j][k] = null;
                    }
                }

                double gridExtraction = System.nanoTime();

                // Loop through all the nodes to assign the node id to the correct group
                // that is determined by mbrs.

                // Get all the nodes from map
                Iterator<InternalExternalIdMap.Entry> iter = nodeMap.entries();
                // Create group structure
                ArrayList<Integer>[][] groups = new ArrayList[row][col];
                for (int j = 0; j < row; j ++) {
                    for (int k = 0; k < col; k ++) {
                        groups[j][k] = new ArrayList<Integer>();
                    }
                }

                // Each level walks all node entries again and reads every node's geometry, so
                // generation cost grows with the number of levels times the node count.
                iter = nodeMap.entries();
                while (iter.hasNext()) {
                    InternalExternalIdMap.Entry entry = iter.next();

                    int nodeId = entry.getInternalId();

                    JGeometry geometry = geomReader.readGeometry(nodeId);
                    double[] coordinates = geometry.getPoint();

                    // Both lookups must succeed; a node outside theMBR gets -1 on at least one
                    // axis and joins no group.
                    int targetRow = findRowIndex(coordinates, mbrs, row);
                    int targetCol = findColIndex(coordinates, mbrs, col);

                    if (targetRow == -1 || targetCol == -1) {
                        // Do nothing
                    }else {
                        groups[targetRow][targetCol].add(nodeId);
                    }
                }

                double grouping = System.nanoTime();
                double totalGroupingTime = (grouping - gridExtraction)/1000000;
                logger.debug("Time to group: " + totalGroupingTime + " ms");

                // For each group, get the centroid node
                double getCentroid = System.nanoTime();

                // open node_type check
                boolean isNodeType = true;

                // Highway handling is turned off only when the reader array is null; an empty
                // array leaves it on, and getHighwayNodes then returns null for each cell.
                BooleanUserDataReader[] boolUds = anal.getUserDataManager().
                                                        getBooleanLinkUserDataReaders();
                if (boolUds == null) {
                    logger.info("BooleanLinkUserData for highway not found. No highway node being used.\n");
                    isNodeType = false;
                }

                // Read once per level; getHighwayNodeCentroid indexes nodeLevels by internal node
                // id.
                int[] nodeOrders = anal.getContractionHierarchy().getNodeOrder();
                int[] nodeLevels = anal.getContractionHierarchy().getNodeLevels();

                for (int j = 0; j < row; j ++) {
                    for (int k = 0; k < col; k ++) {
                        double[] cellMBR = mbrs[j][k];
                        List<Integer> groupNodeIds = groups[j][k];
                        // Average the coordinates of the nodes in the cell
                        double[] coordinatesOfCentroid = getCentroid(cellMBR, groupNodeIds, geomReader);

                        // A null centroid means the group had no nodes, so the cell stays null and
                        // is not counted.
                        if (coordinatesOfCentroid == null) {
                            continue;
                        }

                        // Get the node ID closest (using R-tree) to the centroid
                        int centroidNodeId = 0;
                        // The lookup returns 0 when the group is empty and Integer.MIN_VALUE when
                        // snapping throws.
                        // Otherwise it returns the first id produced by RTreeUtil.snap.
                        centroidNodeId = findCentroidNodeIdRTree(coordinatesOfCentroid, cellMBR,
                                groupNodeIds, globalRTree, rtrees, geomReader);

                        // Integer.MIN_VALUE marks a failed snap, and the cell is left null. A 0
                        // result for an empty group cannot reach here, because such groups were
                        // already skipped above.
                        if (centroidNodeId == Integer.MIN_VALUE) {
                            continue;
                        }

                        // The Cell stores both the averaged coordinates and the snapped node's own
                        // point, plus the group size as its node count.
                        double[] centroid = geomReader.readGeometry(centroidNodeId).getPoint();
                        results[i][j][k] = new Cell(j, k, cellMBR,
                                coordinatesOfCentroid, centroidNodeId, centroid, groupNodeIds.size());

                        if (isNodeType) {
                            // Example: a cell holds nodes 4, 9 and 12, and only 9 and 12 have a
                            // highway first outgoing link. Of those two, the one with the higher
                            // hierarchy level becomes the cell's highway node.
                            List<Integer> highwayNodeIds = getHighwayNodes(groupNodeIds, anal);
                            if(highwayNodeIds != null && highwayNodeIds.size() != 0) {
                                int highwayNodeId = getHighwayNodeCentroid(highwayNodeIds, nodeOrders, nodeLevels);
                                // The highway node's own point is stored as the highway
                                // coordinates, which cellsToPointOnNets later reads as the sign
                                // that a highway id is set.
                                double[] centroidHighway = geomReader.readGeometry(highwayNodeId).getPoint();

                                results[i][j][k].setCentroidNodeCoordsHighway(centroidHighway);
                                results[i][j][k].setNodeIdHighway(highwayNodeId);
                            }
                        }
                        validCellCount ++;

                    }
                }
                double postGetCentroid = System.nanoTime();
                double totalgetCentroidTime = (postGetCentroid - getCentroid)/1000000;

                logger.debug("Time to get all centroid node id : " + totalgetCentroidTime + " ms");

                logger.debug("number of valid cell: " + validCellCount);
                cellNum[i] = validCellCount;
            }

            return new Grid(theMBR, cellSize, results, cellNum);

        }catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Get the node with the highest contraction hierarchy level among the highway nodes
     * @param highwayNodeIds
     * @param nodeOrders
     * @param nodeLevels
     * @return
     */
    private static int getHighwayNodeCentroid(List<Integer> highwayNodeIds, int[] nodeOrders, int[] nodeLevels) {
        // Scans once, skipping ids outside nodeLevels, and returns the id with the highest level.
        // Because the keep test is strict, a later node with an equal level replaces the earlier
        // one, so on ties the last such id in list order wins. Example: ids 3, 7, 5 with levels 2,
        // 6, 6 return 5. If every id is skipped, 0 is returned.
        int lowestLevel = 0;
        int highestLevel = 0;
        int lowestLevelId = 0;
        int highestLevelId = 0;
        boolean flag = true;
        for (int nodeId : highwayNodeIds) {
            if (nodeId >= nodeLevels.length) {
                continue;
            }
            int level = nodeLevels[nodeId];

            // The first accepted id seeds both extremes, so the comparisons below start from a
            // real level rather than from 0.
            if (flag) {
                lowestLevel = level;
                highestLevel = level;
                highestLevelId = nodeId;
                lowestLevelId = nodeId;
                flag = false;
            }

            lowestLevel = lowestLevel < level ? lowestLevel : level;
            lowestLevelId = lowestLevel < level ? lowestLevelId : nodeId;

            highestLevel = highestLevel > level ? highestLevel : level;
            highestLevelId = highestLevel > level ? highestLevelId : nodeId;
        }
        return highestLevelId;
    }

    /**
     * Get highway nodes based on boolean user data
     * @param groupNodeIds
     * @param anal
     * @return
     */
    private static List<Integer> getHighwayNodes(List<Integer> groupNodeIds,
                                                 ContractionHierarchyNetworkAnalyst anal) {
        // Returns the group's nodes whose first outgoing link in the original network reads true
        // in the first boolean link reader. Returns null when there are no readers or that reader
        // is null. A failed read prints the trace and leaves that node out, but the list is still
        // returned.
        BooleanUserDataReader[] boolUds = anal.getUserDataManager().
                                                        getBooleanLinkUserDataReaders();

        if (boolUds == null || boolUds.length == 0) {
            logger.info("BooleanUserData not found. No highway node being used.\n");
            return null;
        }

        // One iterator is created per call and re-ranged for each node with setRangeForNode.
        LinkIteratorForNode linkIter = anal.getOriginalNetwork().newOutgoingLinkIteratorForNode();

        List<Integer> highwayNodes = new ArrayList<Integer>();

        // highway
        if (boolUds[0] == null) {
            return null;
        }
        for (int nodeId : groupNodeIds) {
            linkIter.setRangeForNode(nodeId);
            int outLinkId = -1;
            // Only the first outgoing link of a node is read. A node counts as highway only when
            // that one link is true in the first boolean link user data. A node without outgoing
            // links keeps link id -1 and is never taken.
            if (linkIter.next()) {
                outLinkId = linkIter.getLinkId();
            }
            try {
                if (outLinkId != -1 && boolUds[0].readBoolean(outLinkId)) {
                    highwayNodes.add(nodeId);
                }
            } catch (NetworkAccessException e) {
                e.printStackTrace();
            }
        }

        return highwayNodes;

    }


    /**
     * The group list is only checked for emptiness and is not passed to RTreeUtil.snap. Nothing
     * here limits the snapped node to the cell's own nodes.
     */
    private static int findCentroidNodeIdRTree(double[] coordinatesOfCentroid, double[] cellMbr, List<Integer> groupNodeIds, RTree rTree,
                                               List<RTree> rtrees, GeometryReader geomReader) {
        if (coordinatesOfCentroid == null) {
            return 0;
        }
        if (groupNodeIds == null || groupNodeIds.size() == 0) {
            return 0;
        }

        // snap takes an array of points; a single one-point row is passed, and only the first
        // result is read.
        double[][] theCoords = new double[][]{{coordinatesOfCentroid[0], coordinatesOfCentroid[1]} };

        int[] plan = null;

        try {
            double timeBeforeSnap = System.nanoTime();
            plan = RTreeUtil.snap(geomReader, rTree, rtrees, theCoords);
            double cploTime = System.nanoTime();
            double totalCploTime = (cploTime - timeBeforeSnap)/1000000;

            logger.debug("Snap takes " + totalCploTime + " ms.\n");

        } catch (NetworkAccessException e) {
            e.printStackTrace();
            return Integer.MIN_VALUE;
        }

        return plan[0];

    }

    /**
     * Binary search for the column whose x range contains coordinate[0], using row 0's cells as
     * column bounds; columns must be in ascending x order. Bounds are inclusive, so a value on a
     * shared edge goes to whichever neighbour is probed first. Example: with columns [0,1], [1,2],
     * [2,3] and x = 2.5, mid 1 has upper bound 2, lo moves to 2, and column 2 is returned. Returns
     * -1 outside all columns or when col is 0.
     */
    public static int findColIndex(double[] coordinate, double[][][] mbrs, int col) {
        double value = coordinate[0];
        int mid;
        int lo = 0;
        int hi = col - 1;

        while (lo <= hi) {
            // Key is in a[lo..hi] or not present.
            mid = lo + (hi - lo) / 2;
            double lowerBound = mbrs[0][mid][0];
            double upperBound = mbrs[0][mid][2];
            if(value > upperBound) {
                lo = mid + 1;
            }
            else if (value < lowerBound) {
                hi = mid - 1;
            }
            else {
                return mid;
            }
        }
        return -1;
    }

    /**
     * Runs the same search on coordinate[1] against each row's y range, read from column 0, so
     * rows must be in ascending y order. Example: with rows [10,20], [20,30] and y = 20, mid 0 is
     * probed first and its inclusive upper bound matches, so row 0 is returned, not row 1. Returns
     * -1 outside all rows.
     */
    public static int findRowIndex(double[] coordinate, double[][][] mbrs, int row) {
        double value = coordinate[1];
        int mid;
        int lo = 0;
        int hi = row - 1;

        while (lo <= hi) {
            // Key is in a[lo..hi] or not present.
            mid = lo + (hi - lo) / 2;
            double lowerBound = mbrs[mid][0][1];
            double upperBound = mbrs[mid][0][3];
            if (value > upperBound) {
                lo = mid + 1;
            }
            else if (value < lowerBound) {
                hi = mid - 1;
            }
            else {
                return mid;
            }
        }
        return -1;
    }

    /**
     * Arithmetic mean of the group's point coordinates. The divisor counts only geometries that
     * were read, so a node whose read throws is left out of both the sum and the count. Example:
     * points (0,0), (2,0), (1,3) give (1,1). Returns null for an empty or null group, which
     * generateGrid uses to skip the cell.
     */
    private static double[] getCentroid(double[] cellMBR, List<Integer> groupNodeIds, GeometryReader geomReader) {
        if(groupNodeIds == null || groupNodeIds.size() == 0) {
            return null;
        }
        double x_total = 0;
        double y_total = 0;
        int i = 0;
        for(int id : groupNodeIds) {
            try {
                JGeometry theGeo = geomReader.readGeometry(id);
                i++;
                double[] point = theGeo.getPoint();
                x_total += point[0];
                y_total += point[1];

            }catch (NetworkAccessException e) {
                e.printStackTrace();
            }
        }

        x_total /= i;
        y_total /= i;
        return new double[] {x_total, y_total};
    }


    /**
     * Finds a centroid node without the shared trees. It packs a fresh R-tree with the MBR of
     * every node in nodeList, searches a fixed-size box around the point, and returns the first id
     * the search reports. The choice depends on box membership and search order, not on distance
     * to the point. Returns 0 for a null point or an empty list.
     */
    private static int findCentroidNodeId(double[] coordinatesOfCentroid, List<Integer> nodeList, GeometryReader geomReader) {
        RTree rtree = new RTree(2, 8, dim);

        if (coordinatesOfCentroid == null) {
            return 0;
        }

        if (nodeList == null || nodeList.size() == 0) {
            return 0;
        }

        int size = nodeList.size();
        Object[] links = new Object[size];
        double[][][] theCoords = new double[size][][];

        int i = 0;
        double[] mbr;
        // All the point from the nodeList that will be candidate of centroid
        for (Integer id : nodeList) {
            try {
                JGeometry theGeo = geomReader.readGeometry(id);
                mbr = theGeo.getMBR();
                links[i] = id;
                // Each entry is given per dimension as {min x, max x}, {min y, max y}, the same
                // layout getMBH produces for the search box.
                theCoords[ i ++ ] = new double[][] {
                        { mbr[ 0 ], mbr[ 2 ] },
                        { mbr[ 1 ], mbr[ 3 ] }
                };
            }catch (NetworkAccessException e) {
                e.printStackTrace();
            }
        }

        try {
            rtree .packTree( theCoords, links );
        } catch(Exception e) {
            e .printStackTrace();
        }

        // Construct a virtual MBH around coordinatesOfCentroid
        // Search around this MBH

        ArrayList<Integer> candidates = new ArrayList<Integer>();

        double searchBoxScale = 5.0;

        double[][] mbh = getMBH(coordinatesOfCentroid, searchBoxScale);

        try {
            candidates.clear();
            rtree.search(mbh, candidates);
        } catch (Exception e) { e.printStackTrace(); }

        int centroidNodeId = candidates.get(0);

        try {
            double[] p = geomReader.readGeometry(centroidNodeId).getPoint();
            logger.debug(Arrays.toString(p) + ",");

        }catch (NetworkAccessException e) {
            e.printStackTrace();
        }

        return centroidNodeId;
    }

    /**
     * Returns the length of the line from (mbr[0], mbr[1]) to (mbr[2], mbr[3]), which is the box
     * diagonal, measured by JGeometry with the class srid and tolerance 0.005. Returns 0.0 for a
     * null or wrong-length array, and also when the length call throws, since length keeps its
     * initial value.
     */
    private static double mbrDiagonalDistance(double[] mbr) {
        if(mbr == null || mbr.length != 4) {
            return 0.0;
        }
        double length = 0.0;
        double tolerance = 0.005;

        int whichGrid = 1;

        JGeometry theGeo = JGeometry.createLinearLineString(mbr, 2, srid);
        try {
            length = theGeo.length( tolerance );
        }catch (Exception e) {
            e.printStackTrace();
        }

        return length;

    }

    /**
     * Looks up a centroid node in the database. The node table is first restricted to the cell
     * rectangle with sdo_filter, then the nearest of those nodes to the point within the diagonal
     * distance is taken, one row at most. The external id is mapped to an internal id. When that
     * mapping yields Integer.MIN_VALUE, the query is rebuilt with inlined values and logged, and
     * that value is returned.
     */
    private static int findCentroidNodeIdDBii(double[] coordinatesOfCentroid, double[] cellMBR, List<Integer> nodeList, Connection conn, InternalExternalIdMap nodeIdMap) {
        if (coordinatesOfCentroid == null) {
            return 0;
        }

        if (nodeList == null || nodeList.size() == 0) {
            return 0;
        }

        double mbrDiagonalLength = mbrDiagonalDistance(cellMBR);
        // Uses truncated division: a diagonal of 1500.7 gives distance=1, and any diagonal under
        // 1000 gives distance=0. The value is spliced into the SQL text because it sits inside a
        // quoted parameter string, where a bind variable cannot go.
        int mbrDiagonalLengthKM = (int)(mbrDiagonalLength / 1000);

        // Using sdo_filter first, then sdo_nn
        ResultSet theRs = null;
        long filteredId = 0;
        int internalNodeId = 0;

        try {

            // Element type 1003 with interpretation 3 is a rectangle given by two corners,
            // lower-left then upper-right, which cellMBR[0..3] supplies in that order.
            PreparedStatement stmt1 = conn.prepareStatement("with part1 as " +
                    "(select a.node_id, a.geometry from node a " +
                    "where sdo_filter(a.geometry, " +
                    "SDO_GEOMETRY(2003, 8307, NULL, "+
                              "SDO_ELEM_INFO_ARRAY(1, 1003, 3), " +
                              "SDO_ORDINATE_ARRAY(:1, :2, :3, :4))) = 'TRUE' )" +
                    "select b.node_id from part1 b " +
                    "where SDO_NN(b.geometry, " +
                        "SDO_GEOMETRY(2001, 8307, SDO_POINT_TYPE(:5, :6, NULL), NULL, NULL), " +
                        "'sdo_batch_size=10 distance=" +
                        mbrDiagonalLengthKM + " unit=KM') = 'TRUE' " +
                        "and rownum <= 1 ");

            stmt1.setDouble(1, cellMBR[0]);
            stmt1.setDouble(2, cellMBR[1]);
            stmt1.setDouble(3, cellMBR[2]);
            stmt1.setDouble(4, cellMBR[3]);
            stmt1.setDouble(5, coordinatesOfCentroid[0]);
            stmt1.setDouble(6, coordinatesOfCentroid[1]);
            theRs = stmt1.executeQuery();

            // rownum <= 1 allows at most one row; with no row, filteredId stays 0 and 0 is what
            // gets mapped.
            while (theRs.next()) {
                filteredId = theRs.getLong(1);
            }

            stmt1.close();
            theRs.close();

            internalNodeId = nodeIdMap.getInternalId(filteredId);

            if (internalNodeId == Integer.MIN_VALUE) {
                // This string is only logged, never executed; it records the query with literal
                // values when no internal id was found.
                String sql1 = "with part1 as " +
                        "(select a.node_id, a.geometry from node a " +
                        "where sdo_filter(a.geometry, " +
                        "SDO_GEOMETRY(2003, 8307, NULL, "+
                        "SDO_ELEM_INFO_ARRAY(1, 1003, 3), " +
                        "SDO_ORDINATE_ARRAY(" + cellMBR[0] + ", " + cellMBR[1] + ", " + cellMBR[2] + ", " + cellMBR[3] + ")" +
                        ")) = 'TRUE' ) " +
                        "select b.node_id from part1 b " +
                        "where SDO_NN(b.geometry, " +
                        "SDO_GEOMETRY(2001, 8307, SDO_POINT_TYPE(" + coordinatesOfCentroid[0] + ", " + coordinatesOfCentroid[1] + ", NULL), NULL, NULL), " +
                        "'sdo_batch_size=10 distance=" +
                        mbrDiagonalLengthKM + " unit=KM') = 'TRUE' " +
                        "and rownum <= 1 ";
                logger.debug(sql1);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return internalNodeId;
    }

    /**
     * Runs the lookup of findCentroidNodeIdDBii in the reverse order first: up to 50 nearest nodes
     * to the point within the diagonal distance, then the first of them inside the cell rectangle.
     * If that maps to Integer.MIN_VALUE, it logs the query and then runs the filter-first query,
     * mapping its result and logging again if that also fails. Exceptions are printed, and the
     * current internalNodeId is returned.
     */
    private static int findCentroidNodeIdDB(double[] coordinatesOfCentroid, double[] cellMBR, List<Integer> nodeList,
                                            Connection conn, InternalExternalIdMap nodeIdMap) {
        if (coordinatesOfCentroid == null) {
            return 0;
        }

        if (nodeList == null || nodeList.size() == 0) {
            return 0;
        }

        double mbrDiagonalLength = mbrDiagonalDistance(cellMBR);
        int mbrDiagonalLengthKM = (int)(mbrDiagonalLength / 1000);

        // Using sdo_nn first, then sdo_filter
        ResultSet theRs = null;
        long filteredId = 0;
        int internalNodeId = 0;

        try {

            // Limiting the nearest-neighbour step to 50 rows means a cell whose 50 nearest nodes
            // all lie outside the rectangle yields no row here.
            PreparedStatement stmt1 = conn.prepareStatement("with part1 as " +
                                "(select a.node_id, a.geometry from node a " +
                                "where SDO_NN(a.geometry, " +
                                "SDO_GEOMETRY(2001, 8307, SDO_POINT_TYPE(:1, :2, NULL), NULL, NULL), " +
                                "'sdo_batch_size=10 distance=" +
                                    mbrDiagonalLengthKM + " unit=KM') = 'TRUE' and rownum <=50 )" +
                                    "select b.node_id from part1 b " +
                                    "where sdo_filter(b.geometry, " +
                                    "SDO_GEOMETRY(2003, 8307, NULL, "+
                                        "SDO_ELEM_INFO_ARRAY(1, 1003, 3), " +
                                    "SDO_ORDINATE_ARRAY(:3, :4, :5, :6))) = 'TRUE' " +
                                        "and rownum <= 1 ");

            stmt1.setDouble(1, coordinatesOfCentroid[0]);
            stmt1.setDouble(2, coordinatesOfCentroid[1]);
            stmt1.setDouble(3, cellMBR[0]);
            stmt1.setDouble(4, cellMBR[1]);
            stmt1.setDouble(5, cellMBR[2]);
            stmt1.setDouble(6, cellMBR[3]);
            theRs = stmt1.executeQuery();

            while (theRs.next()) {
                filteredId = theRs.getLong(1);
            }

            internalNodeId = nodeIdMap.getInternalId(filteredId);
            if (internalNodeId == Integer.MIN_VALUE) {
                logger.debug("\n" + "No result in query:");
                String sql1 = "with part1 as " +
                        "(select a.node_id, a.geometry from node a " +
                        "where SDO_NN(a.geometry, " +
                        "SDO_GEOMETRY(2001, 8307, SDO_POINT_TYPE(" + coordinatesOfCentroid[0] + ", " + coordinatesOfCentroid[1] + ", NULL), NULL, NULL), " +
                        "'sdo_batch_size=10 distance=" +
                        mbrDiagonalLengthKM + " unit=KM') = 'TRUE' and rownum <=50 ) " +
                        "select b.node_id from part1 b " +
                        "where sdo_filter(b.geometry, " +
                        "SDO_GEOMETRY(2003, 8307, NULL, "+
                        "SDO_ELEM_INFO_ARRAY(1, 1003, 3), " +
                        "SDO_ORDINATE_ARRAY(" + cellMBR[0] + ", " + cellMBR[1] + ", " + cellMBR[2] + ", " + cellMBR[3] + ")" +
                        ")) = 'TRUE' " +
                        "and rownum <= 1 ";
                logger.debug(sql1 + "\n");

                // Using second approach
                logger.debug("Using second approach: sdo_filter first then sdo_nn...");

                // From here stmt1 and theRs refer to the second query.
                stmt1 = conn.prepareStatement("with part1 as " +
                        "(select a.node_id, a.geometry from node a " +
                        "where sdo_filter(a.geometry, " +
                        "SDO_GEOMETRY(2003, 8307, NULL, "+
                        "SDO_ELEM_INFO_ARRAY(1, 1003, 3), " +
                        "SDO_ORDINATE_ARRAY(:1, :2, :3, :4))) = 'TRUE' )" +
                        "select b.node_id from part1 b " +
                        "where SDO_NN(b.geometry, " +
                        "SDO_GEOMETRY(2001, 8307, SDO_POINT_TYPE(:5, :6, NULL), NULL, NULL), " +
                        "'sdo_batch_size=10 distance=" +
                        mbrDiagonalLengthKM + " unit=KM') = 'TRUE' " +
                        "and rownum <= 1 ");

                stmt1.setDouble(1, cellMBR[0]);
                stmt1.setDouble(2, cellMBR[1]);
                stmt1.setDouble(3, cellMBR[2]);
                stmt1.setDouble(4, cellMBR[3]);
                stmt1.setDouble(5, coordinatesOfCentroid[0]);
                stmt1.setDouble(6, coordinatesOfCentroid[1]);
                theRs = stmt1.executeQuery();
                while (theRs.next()) {
                    filteredId = theRs.getLong(1);
                }
                stmt1.close();
                theRs.close();
                internalNodeId = nodeIdMap.getInternalId(filteredId);
                if (internalNodeId == Integer.MIN_VALUE) {
                    logger.debug("\n" + "No result in second approach:");
                    String sql2 = "with part1 as " +
                            "(select a.node_id, a.geometry from node a " +
                            "where sdo_filter(a.geometry, " +
                            "SDO_GEOMETRY(2003, 8307, NULL, "+
                            "SDO_ELEM_INFO_ARRAY(1, 1003, 3), " +
                            "SDO_ORDINATE_ARRAY(" + cellMBR[0] + ", " + cellMBR[1] + ", " + cellMBR[2] + ", " + cellMBR[3] + ")" +
                            ")) = 'TRUE' ) " +
                            "select b.node_id from part1 b " +
                            "where SDO_NN(b.geometry, " +
                            "SDO_GEOMETRY(2001, 8307, SDO_POINT_TYPE(" + coordinatesOfCentroid[0] + ", " + coordinatesOfCentroid[1] + ", NULL), NULL, NULL), " +
                            "'sdo_batch_size=10 distance=" +
                            mbrDiagonalLengthKM + " unit=KM') = 'TRUE' " +
                            "and rownum <= 1 ";
                    logger.debug(sql2 + "\n");
                }
            }
            // When the second approach ran, these repeat the closes above; on the first path they
            // are the only closes of the first statement and result set.
            stmt1.close();
            theRs.close();
        }catch (Exception e) {
            e.printStackTrace();
        }

        return internalNodeId;
    }


    /**
     * Construct virtual MBH based on coordinatesOfCentroid
     * @param coordinatesOfCentroid
     * @param searchBoxScale
     * @return
     */
    private static double[][] getMBH(double[] coordinatesOfCentroid, double searchBoxScale) {
        // A searchBoxScale of 5.0 gives an interval of 0.5, so the box is half the base width and
        // height, centred on the point.
        double interval = searchBoxScale / 10.0;
        // Width and height are fixed base sizes multiplied by interval, so the box size does not
        // depend on the cell size. The result is laid out per dimension as {x1, x2}, {y1, y2}, the
        // form RTree.search receives in findCentroidNodeId.
        double width = 0.1146341463414634 * interval;
        double height = 0.0888888888888889 * interval;
        double x1 = coordinatesOfCentroid[0] - width / 2;
        double x2 = coordinatesOfCentroid[0] + width / 2;
        double y1 = coordinatesOfCentroid[1] - height / 2;
        double y2 = coordinatesOfCentroid[1] + height / 2;
        return new double[][]{{x1, x2}, {y1, y2}};
    }

    /**
     * Convert an interval to a degree interval
     * @param theInterval
     * @return
     */
    public static double getDegreeInterval(double theInterval) {
        // x is 0.1, so the result is theInterval divided by 110; for example, 220 gives 2.0 and 55
        // gives 0.5.
        double x = 50.0 / 500.0;
        return theInterval / 11 * x;
    }


    /**
     * Prints consecutive value pairs to standard output followed by a newline; for example, {1, 2,
     * 3, 4} prints as [[[1.0, 2.0], [3.0, 4.0]]],. The array length must be even, since each step
     * reads i and i + 1.
     */
    private static void printMBR(double[] theMBR) {
        String splitter = "";
        System.out.print("[[");
        for(int i = 0; i<theMBR.length; i=i+2) {
            System.out.print(splitter);
            System.out.print("["+theMBR[i]+", "+theMBR[i+1]+"]");
            splitter = ", ";
        }
        System.out.print("]]," );
        System.out.println();

    }

    /**
     * Returns the first index i where mbr[0] and mbr[1] are at least mbrs[i][0][0] and
     * mbrs[i][0][1], and mbr[2] and mbr[3] are at most mbrs[i][1][0] and mbrs[i][1][1]. Returns 0
     * for a null mbr and also when nothing matches, so 0 alone does not tell a match at index 0
     * from no match.
     */
    private static int getGroup(double[][][] mbrs, double[] mbr) {
        if (mbr == null) {
            return 0;
        }

        int xNode = 0;

        for (int i = 0; i < mbrs.length; i ++) {
            double[] mbrTemp = mbrs[i][0];
            double[] mbrTemp2 = mbrs[i][1];
            if (mbr[0] >= mbrTemp[0] && mbr[1] >= mbrTemp[1]
                    && mbr[2] <= mbrTemp2[0] && mbr[3] <= mbrTemp2[1]) {
                xNode = i;
                break;
            }
        }
        return xNode;

    }

    /**
     * Writes the whole Grid object graph with Java serialization to filePath, replacing any
     * existing file. Grid and everything it holds, including the Cell arrays, must be Serializable
     * for writeObject to succeed. A null theGrid fails at the first log line, before the try.
     */
    public static void writeGridToFile(Grid theGrid, String filePath) {
        logger.info("Start dumping grid " + Arrays.toString(theGrid.getMbr()) + " to file " + filePath + "\n");
        ObjectOutputStream theOos = null;
        try {
            long timeBeforeDump = System.currentTimeMillis();
            File file = new File(filePath);
            theOos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file, false)));

            long time = System.currentTimeMillis();
            theOos.writeObject(theGrid);

            theOos.flush();
            theOos.close();
            logger.info("Time to dump the grid: " + (System.currentTimeMillis() - time) + " ms");
        }catch (Exception e) {
            // Errors are printed and rethrown unchecked, so a failed save does not return normally.
            e.printStackTrace();
            throw new RuntimeException("Failed to write grid to file " + filePath, e);
        } finally {
            if (theOos != null) {
                try { theOos.close(); } catch (Exception ignored) { }
            }
        }
    }

    /**
     * Reads one Grid written by writeGridToFile. Every exception is printed and swallowed, so a
     * missing or unreadable file, a stream whose classes no longer match, or an object that is not
     * a Grid all return null, as does a null path.
     */
    public static Grid readGridFromFile(String filePath) {
        if (filePath == null) {
            return null;
        }
        logger.info("Start read grid from file " + filePath + " ..." + "\n");
        ObjectInputStream theOis = null;
        Grid theGrid = null;
        try {
            long timeBeforeDump = System.currentTimeMillis();
            File file = new File(filePath);
            theOis = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));

            long time = System.currentTimeMillis();
            // The cast makes a stream holding some other type fail with ClassCastException, which
            // the catch turns into null.
            theGrid = (Grid) theOis.readObject();
            theOis.close();
            logger.info("Time to read grid from file: " + (System.currentTimeMillis() - time) + " ms");
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (theOis != null) {
                try { theOis.close(); } catch (Exception ignored) { }
            }
        }
        return theGrid;
    }


}
