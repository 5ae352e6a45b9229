/*
 * Estimates the area reachable from a point within a time or distance budget, using a two-level
 * grid of cells whose per-cell cost matrices are loaded once from a file in the constructor.
 * withinCostNodes finds the level-0 and level-1 cells that contain the point and adjusts the
 * level-0 cost matrix by an estimate for where the point sits. It then sorts cells into within or
 * beyond the budget, keeps boundary cells, and refines each one through its level-0-to-level-1
 * matrix. The chosen cells become a multipoint of centroid coordinates, which the
 * withinCostPolygon overloads wrap in a concave hull, computed either in memory or through a
 * database connection. Failures in these public methods are printed and yield null instead of an
 * exception.
 */
package oracle.spatial.network.ch.grid;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.util.Logger;

/**
 * Holds one loaded Grid for its whole lifetime; the query methods only read it and build new
 * matrices, so the loaded grid is not altered by them.
 */
public class GridAnalyst
{
    private static Logger logger = Logger.getLogger(GridAnalyst.class.getName());

    /**
     * Every multipoint built here is two-dimensional and tagged with this SRID.
     */
    private static final int srid = 8307;
    private static final int dim = 2;
    private static final int bufferRanageInMeter = 500000;
    private static final int bufferRanageInSecond = 3600 * 5;

    /**
     * Both minimums are derived from the grid's first distance bound in setMinimum.
     */
    private int minimumInMeter;
    private int minimumInSecond;
    private Grid grid;


    public
    GridAnalyst(String gridFile)
    {
        long s1 = System.currentTimeMillis();
        // The grid has to be loaded first, since setMinimum and every query read it.
        this.grid = GridDao.readGridFromFile(gridFile);
        logger.info("Initialize grid from file: " + (System.currentTimeMillis() - s1) + " ms.\n");
        logger.info(grid.toString());

        // set minimum distance and time
        setMinimum(this.grid.getDistances()[0]);
    }


    /**
     * Scales the bound linearly and truncates toward zero: a bound of 110 gives 110 / 55 * 100000
     * = 200000 for minimumInMeter and 110 / 55 * 3600 = 7200 for minimumInSecond.
     */
    private void
    setMinimum(double maxDistanceBound)
    {
        this.minimumInMeter = (int) (maxDistanceBound / 55.0 * 100000.0);
        this.minimumInSecond = (int) (maxDistanceBound / 55.0 * 3600.0);
    }


    public static void
    main(String[] args)
        throws Exception
    {
        // Adds debug.log as a log output before any logging, so the grid-loading timings are
        // written to it too.
        setLogging("debug.log", 4);

        System.out.println("\n###### GridAnalyst Test ######\n");
        logger.info("GridAnalyst Test\n");

        // optional arguments: grid file, origin x and y, JDBC URL, user name, password
        String gridFile = args.length > 0 ? args[0] : "/oradiskvdb1/user/grid/odf_na_q119/grid.bin";
        // Argument positions are fixed even though each one is optional; the origin is parsed only
        // when three or more arguments are given, so a lone second argument is ignored.
        GridAnalyst gridAnalyst = new GridAnalyst(gridFile);

        // input origin
        double[] p = args.length > 2 ? new double[] { Double.parseDouble(args[1]), Double.parseDouble(args[2]) }
            : new double[] { -122.50308, 37.73537 };

        // maximum cost see the mbrs[0][0]
        double maxCost = 5 * 3600;
        // With byTime the budget is a time: 5 * 3600 = 18000, so cells whose estimated travelTime
        // is at most 18000 count as within it.
        boolean byTime = true;

        JGeometry geometry = null;
        // The first run computes the hull in memory with threshold 3.0 and needs no database
        // connection.
        geometry = gridAnalyst.withinCostPolygon(p, maxCost, byTime, Direction.FORWARD, 3.0);
        System.out.println("\n" + geometry.toGeoJson() + "\n");

        // JDBC connection string
        String userName = args.length > 4 ? args[4] : "odf_na_q119";
        String passWord = args.length > 5 ? args[5] : "<password>";
        String connectionURL = args.length > 3 ? args[3] : "jdbc:oracle:thin:@localhost:1521:orcl";
        Connection conn = null;
        // The connection is needed only from here on, because the second run hands the hull
        // computation to the database.
        conn = DriverManager.getConnection(connectionURL, userName, passWord);
        double concavity = 0.005;
        // concavity goes in as the threshold with both hull flags false, the same flags the
        // five-argument connection overload uses with its 0.05 threshold.
        geometry = gridAnalyst.withinCostPolygon(p, maxCost, byTime, Direction.FORWARD, conn, concavity, false, false);
        System.out.println("\n" + geometry.toGeoJson() + "\n");
        // Close errors are ignored; nothing in main runs after this.
        if (conn != null)
        {
            try
            {
                conn.close();
            }
            catch (Exception e)
            {}
        }
    }


    /**
     * Convenience form with fixed defaults: no highway target cells, threshold 0.05, and both
     * concaveByThreshold and convexByBound false.
     */
    public JGeometry
    withinCostPolygon(double[] point, double cost, boolean byTime, Direction direction, Connection conn)
    {
        return withinCostPolygon(point, cost, byTime, direction, false, conn, 0.05, false, false);
    }

    /**
     * Same as the full database form, with useHwyTc fixed to false.
     */
    public JGeometry
    withinCostPolygon(double[] point, double costValue, boolean byTime, Direction direction, Connection conn, double threshold, boolean concaveByThreshold, boolean convexByBound)
    {
        return withinCostPolygon(point, costValue, byTime, direction, false, conn, threshold, concaveByThreshold, convexByBound);
    }

    /**
     * Builds the multipoint first and then asks JGeometryUtility.concaveHullDb to wrap it over
     * conn; s1 and s2 time the two phases separately.
     */
    public JGeometry
    withinCostPolygon(double[] point, double costValue, boolean byTime, Direction direction, boolean useHwyTc, Connection conn, double threshold, boolean concaveByThreshold, boolean convexByBound)
    {
        long s1, s2;
        s1 = System.currentTimeMillis();

        JGeometry mpGeometry = withinCostMultiPoint(point, costValue, byTime, direction, useHwyTc);

        s2 = System.currentTimeMillis();
        logger.info("withinCostMultiPoint: " + (s2 - s1) + " ms");
        // The timer restarts here so that the next log line measures only the hull step.
        s1 = s2;
        JGeometry polygon = null;

        try
        {
            polygon = JGeometryUtility.concaveHullDb(mpGeometry, threshold, concaveByThreshold, convexByBound, conn);
            
            s2 = System.currentTimeMillis();
            logger.info("JGeometryUtility.concaveHullDb: " + (s2 - s1) + " ms");

            int len = polygon.getOrdinatesArray().length;
            logger.debug("polygon vertices: " + len);

            logger.debug("polygon GEOJSON\n" + polygon.toGeoJson());
        }
        catch (LODNetworkException e)
        {
            // A LODNetworkException leaves polygon null, so the caller gets null instead of the
            // exception.
            e.printStackTrace();
        }

        return polygon;
    }


    /**
     * In-memory form with useHwyTc false.
     */
    public JGeometry
    withinCostPolygon(double[] point, double costValue, boolean byTime, Direction direction, double threshold)
    {
        return withinCostPolygon(point, costValue, byTime, direction, false, threshold);
    }


    /**
     * Runs the same pipeline as the database form, but the hull comes from
     * JGeometry.concaveHullDig on the multipoint, so no connection is needed.
     */
    public JGeometry
    withinCostPolygon(double[] point, double costValue, boolean byTime, Direction direction, boolean useHwyTc, double threshold)
    {
        long s1, s2;
        s1 = System.currentTimeMillis();
        JGeometry mpGeometry = withinCostMultiPoint(point, costValue, byTime, direction, useHwyTc);
        s2 = System.currentTimeMillis();
        logger.info("withinCostMultiPoint: " + (s2 - s1) + " ms");
        s1 = s2;
        JGeometry polygon = null;

        try
        {
            // Any exception here is caught below and leaves polygon null. This includes the
            // NullPointerException raised when withinCostMultiPoint returned null.
            polygon = mpGeometry.concaveHullDig(threshold);
            
            s2 = System.currentTimeMillis();
            logger.info("jgeometry concavehull dig: " + (s2 - s1) + " ms");
            int len = polygon.getOrdinatesArray().length;
            logger.debug("polygon vertices: " + len);
            logger.debug("polygon GEOJSON\n" + polygon.toGeoJson());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return polygon;
    }


    /**
     * Multipoint form without highway target cells.
     */
    public JGeometry
    withinCostMultiPoint(double[] point, double cost, boolean byTime, Direction direction)
    {
        return withinCostMultiPoint(point, cost, byTime, direction, false);
    }


    /**
     * Always asks withinCostNodes for inner cells as well, so the multipoint covers both the
     * level-1 boundary refinements and the level-0 interior.
     */
    public JGeometry
    withinCostMultiPoint(double[] point, double cost, boolean byTime, Direction direction, boolean useHwyTc)
    {
        JGeometry geometry = null;

        try
        {
            // On a NetworkAccessException or NetworkAnalysisException the trace is printed and
            // null is returned. The IllegalArgumentException for a malformed point is not caught
            // and propagates to the caller.
            geometry = createMultiPointGeometryFromCellList(withinCostNodes(point, cost, direction, true, useHwyTc, byTime), byTime);
        }
        catch (NetworkAccessException e)
        {
            e.printStackTrace();
        }
        catch (NetworkAnalysisException e)
        {
            e.printStackTrace();
        }

        return geometry;
    }


    /**
     * Maps each cell to one point in list order and removes no duplicates, so a cell reached from
     * two level-0 cells yields two identical points.
     */
    private JGeometry
    createMultiPointGeometryFromCellList(List<Cell> cellList, boolean byTime)
    {
        double[][] coords = new double[cellList.size()][];

        for (int i = 0; i < coords.length; i++)
        {
            Cell cell = cellList.get(i);

            // For time queries a cell's highway centroid, when present, replaces its plain
            // centroid, the same choice estimatePBi makes when it estimates costs.
            if (byTime && cell.getCentroidNodeCoordsHighway() != null)
            {
                coords[i] = cell.getCentroidNodeCoordsHighway();
            }
            else
            {
                coords[i] = cellList.get(i).getCentroidNodeCoords();
            }
        }

        return JGeometry.createMultiPoint(coords, dim, srid);
    }


    /**
     * Find Target Cell that contain input point p
     * 
     * @param point
     * @param level
     */
    private Cell
    findTc(double[] point, int level)
    {
        // The MBR table of the level decides the row and column. The column count is read from row
        // 0, so every row is expected to have the same number of columns.
        double[][][] mbrs = this.grid.getGridMBRs()[level];
        Cell[][] gridL = this.grid.getCells()[level];
        int rownum = mbrs.length;
        int colnum = mbrs[0].length;
        int r = Grid.rowIndex(point, mbrs, rownum);
        int c = Grid.colIndex(point, mbrs, colnum);
        // The indices from Grid.rowIndex and Grid.colIndex are used directly on the cell matrix of
        // the same level.
        return gridL[r][c];
    }


    /**
     * Given tc lvl1 and lvl0,
     * Get the cell cost from the lvl0 tc to lvl1 tc
     * 
     * @param tcL0
     * @param tcL1
     * @param direction
     */
    private CellCost
    findTcL1CellCost(Cell tcL0, Cell tcL1, Direction direction)
    {
        // BACKWARD reads getL0tol1; FORWARD and any other direction read getL0tol1r.
        CellCost[][] tc_lvl0tol1;

        if (direction == Direction.BACKWARD)
        {
            tc_lvl0tol1 = tcL0.getL0tol1();
        }
        else
        {
            tc_lvl0tol1 = tcL0.getL0tol1r();
        }

        int rnumCurCM = tc_lvl0tol1.length;
        int cnumCurCM = tc_lvl0tol1[0].length;
        CellCost defaultCell = null;

        // Scans row by row and returns the first non-null entry whose row and col equal the
        // level-1 target cell's indices.
        for (int r = 0; r < rnumCurCM; r++)
        {
            for (int c = 0; c < cnumCurCM; c++)
            {
                // just loop until find the cell
                CellCost cell = tc_lvl0tol1[r][c];

                if (cell != null)
                {
                    // defaultCell tracks the last non-null entry seen. When nothing matches, the
                    // fallback is therefore the last entry in row-major order, or null if the
                    // matrix has no entries.
                    defaultCell = cell;
                    if (cell.row == tcL1.getRow() && cell.col == tcL1.getColumn())
                    {
                        return cell;
                    }
                }
            }
        }

        logger.warn("Lvl 1 Target Cell does not belong to Lvl 0 Target Cell. Use default TcL1CellCost.");
        return defaultCell;
    }


    /**
     * @param point - input origin point
     * @param tc - tc that contains the point
     * @param cm - cost matrix of the tc
     * @param basecost - base cost/distance on tc
     * @param level - grid level
     * @param byTime - by time or distance
     */
    private CellCost[][]
    modifyCellCostMatrix(double[] point, Cell tc, CellCost[][] cm, double basecost, int level, boolean byTime)
    {
        // The result has the same shape as cm but holds new CellCost objects, so the stored
        // matrices are not written; null entries stay null.
        int rnumCurCM = cm.length;
        int cnumCurCM = cm[0].length;

        CellCost[][] cellCostMatrix = new CellCost[rnumCurCM][cnumCurCM];
        Cell[][] target_cells = this.grid.getCells()[level];
        double[][] bc = new double[rnumCurCM][cnumCurCM]; // b(Ci)
        double[][] est = new double[rnumCurCM][cnumCurCM]; // e(Ci,p)
        for (int r = 0; r < rnumCurCM; r++)
        {
            for (int c = 0; c < cnumCurCM; c++)
            {
                cellCostMatrix[r][c] = null;
                if (cm[r][c] == null)
                {
                    continue;
                }

                // create new cell cost from T(p).L0toL0r
                cellCostMatrix[r][c] = new CellCost();
                cellCostMatrix[r][c].row = cm[r][c].row;
                cellCostMatrix[r][c].col = cm[r][c].col;
                cellCostMatrix[r][c].travelTime = cm[r][c].travelTime;
                cellCostMatrix[r][c].travelDistance = cm[r][c].travelDistance;

                // cell distance F(Ci, p) from T(p)L0toL0 cost r
                double cellDistance = 0.0;
                if (byTime)
                {
                    cellDistance = cm[r][c].travelTime;
                }
                else
                {
                    cellDistance = cm[r][c].travelDistance;
                }

                // retrieve target cell data
                /*
                 * Col is index for ith column
                 * Row is index for jth row
                 */
                Cell target_cell = target_cells[cm[r][c].row][cm[r][c].col];

                // estimate travel distance
                double cf = basecost + cellDistance;
                // Only the field that matches byTime is replaced by the estimate; the other field
                // keeps the value stored in cm.
                double estimateValue = estimatePBi(point, tc, target_cell, basecost, cellDistance, byTime);

                // modify modified cost matrix
                if (byTime)
                {
                    // The int cast truncates, so an estimate of 1234.9 is stored as 1234.
                    cellCostMatrix[r][c].travelTime = (int) estimateValue;
                }
                else
                {
                    cellCostMatrix[r][c].travelDistance = (int) estimateValue;
                }

                bc[r][c] = cellDistance;
                est[r][c] = estimateValue;
            }
        }

        return cellCostMatrix;
    }


    /**
     * Builds two segments that both start at the tc centroid: one ends at the query point and one
     * at the target cell's centroid. The value GridUtil.redianBetweenTwoLinestring returns for
     * them goes to GridUtil.oppositeDistance together with the cell's stored cost and basecost.
     */
    private double
    estimatePBi(double[] point, Cell tc, Cell target_cell, double basecost, double cellCost, boolean byTime)
    {
        double[] p_tc = tc.getCentroidNodeCoords();
        double[] p_target_cell = target_cell.getCentroidNodeCoords();

        // With byTime, highway centroids replace plain ones separately for tc and for the target
        // cell, each only when it exists.
        if (byTime && tc.getCentroidNodeCoordsHighway() != null)
        {
            p_tc = tc.getCentroidNodeCoordsHighway();
        }

        if (byTime && target_cell.getCentroidNodeCoordsHighway() != null)
        {
            p_target_cell = target_cell.getCentroidNodeCoordsHighway();
        }

        double cf = basecost + cellCost;
        return GridUtil.oppositeDistance(cellCost, basecost, GridUtil.redianBetweenTwoLinestring(new double[] { p_tc[0], p_tc[1], point[0], point[1] },
                new double[] { p_tc[0], p_tc[1], p_target_cell[0], p_target_cell[1] }));
    }


    private List<Cell>
    retrieveInnerNOuterBound(int[][] bound, CellCost[][] cm, double cost, int level)
    {
        int rnum = bound.length;
        int cnum = bound[0].length;
        List<Cell> cellList = new ArrayList<Cell>();
        for (int r = 0; r < rnum; r++)
        {
            for (int c = 0; c < cnum; c++)
            {
                if (bound[r][c] >= 1)
                {
                    CellCost cellcost = cm[r][c];
                    int idx_r = cellcost.row;
                    int idx_c = cellcost.col;
                    Cell cell = this.grid.getCells()[level][idx_r][idx_c];
                    cellList.add(cell);
                }
            }
        }

        return cellList;
    }


    /**
     * Keeps the cells that categorizeBoundary coded 1 or 2 and drops code 3. Each kept matrix
     * position is mapped to the grid cell of the given level through the entry's row and col.
     */
    private List<Cell>
    retrieveInnerBound(int[][] bound, CellCost[][] cm, double cost, int level, boolean by_time)
    {
        int rnum = bound.length;
        int cnum = bound[0].length;
        List<Cell> cellList = new ArrayList<Cell>();
        for (int r = 0; r < rnum; r++)
        {
            for (int c = 0; c < cnum; c++)
            {
                if (bound[r][c] == 1 || bound[r][c] == 2)
                {
                    // A nonzero code means the entry was non-null, because null entries model to 0
                    // and checkEightWay returns 0 for them, so cellcost is never null here.
                    CellCost cellcost = cm[r][c];
                    int idx_r = cellcost.row;
                    int idx_c = cellcost.col;
                    Cell cell = this.grid.getCells()[level][idx_r][idx_c];
                    cellList.add(cell);
                }
            }
        }

        return cellList;
    }


    /**
     * Based Boundary Model output categorize the nodes
     * 1. inner boundary
     * 2. outer boundary
     * 3. intersection of inner and outer boundary
     * 
     * @param boundaryModel
     * @param includeHWY
     */
    private int[][]
    categorizeBoundary(int[][] boundaryModel, boolean includeHWY)
    {
        // The result starts as all zeros, so cells with code 0 need no write.
        int rowNum = boundaryModel.length;
        int colNum = boundaryModel[0].length;

        int[][] result = new int[rowNum][colNum];

        for (int r = 0; r < rowNum; r++)
        {
            for (int c = 0; c < colNum; c++)
            {
                int code = checkEightWay(boundaryModel, r, c, includeHWY);

                if (code >= 1)
                {
                    result[r][c] = code;
                }
            }
        }

        // At global log level 3 the codes are printed last row first, so row 0 appears at the
        // bottom.
        if (Logger.getGlobalLevel() == 3)
        {
            for (int r = rowNum - 1; r >= 0; r--)
            {
                for (int c = 0; c < colNum; c++)
                {
                    System.out.print(result[r][c] + " ");
                }
                System.out.print("\n");
            }
            System.out.print("\n");
        }

        return result;
    }


    /**
     * Classify a cell of the modeled cost matrix by comparing it with its
     * eight neighbours.
     * 
     * @param cm modeled cost matrix (0 none, 1 within limit, 2 beyond limit)
     * @param anchor_r row of the cell
     * @param anchor_c column of the cell
     * @param includeHWY whether cells beyond the limit are checked as well
     * @return boundary code, 0 if the cell is not on a boundary
     */
    private int
    checkEightWay(int[][] cm, int anchor_r, int anchor_c, boolean includeHWY)
    {
        // anchor cost value
        int anchor_cost = cm[anchor_r][anchor_c];

        // A cell with no cost entry is never on a boundary.
        if (anchor_cost == 0)
        {
            return 0;
        }

        // Without includeHWY, every within-limit cell counts as inner boundary without a neighbour
        // check, interior cells included.
        if (!includeHWY && anchor_cost == 1)
        {
            return 1;
        }

        // The neighbour scan covers the 3 by 3 block clipped to the matrix edges, and res keeps
        // the code of the last qualifying neighbour in scan order.
        int res = 0;

        int rownum = cm.length;
        int colnum = cm[0].length;
        for (int r = anchor_r - 1; r < anchor_r + 2; r++)
        {
            // beyond row minimum
            if (r < 0)
            {
                continue;
            }
            // beyond row maxmimum
            if (r >= rownum)
            {
                break;
            }

            for (int c = anchor_c - 1; c < anchor_c + 2; c++)
            {
                // beyond col minimum
                if (c < 0)
                {
                    continue;
                }
                // beyond col maximum
                if (c >= colnum)
                {
                    break;
                }

                // not anchor itself
                if (c == anchor_c && r == anchor_r)
                {
                    continue;
                }

                int cost = cm[r][c];
                // Example with includeHWY: an anchor of 1 whose top-left neighbour is 0 and
                // bottom-right neighbour is 2 ends with res 2, because the later neighbour
                // overwrites. An anchor of 1 with only 1s around it returns 0.
                if (cost != anchor_cost)
                {
                    // return 3 if current cost = 2, target cost = 1
                    // return 2 if current cost = 1, target cost = 2
                    // return 1 if current cost = 1, target cost = 0
                    if (Math.abs(anchor_cost - cost) == 1)
                    {
                        // outside boundary
                        if (anchor_cost == 2)
                        {
                            // An anchor of 2 returns 3 at its first neighbour of 1. A neighbour of
                            // 0 differs by 2 and is ignored, so a 2 bordered only by 0s and 2s
                            // returns 0.
                            res = 3;
                            return res;
                        }

                        if (anchor_cost == 1 && cost == 0)
                        {
                            res = 1;
                        }

                        if (anchor_cost == 1 && cost == 2)
                        {
                            res = 2;
                        }
                    }
                }
            }
        }

        return res;
    }


    /**
     * Modeling Cost Matrix
     * If Cost > costlimit, set block
     * If Cost <= costlimit, set opening
     * 
     * @param costmatrix
     * @param costlimit
     */
    private int[][]
    modelCostMatrix(CellCost[][] costmatrix, double costlimit, boolean by_time)
    {
        // Codes each entry: null gives 0, a cost from 0 up to costlimit inclusive gives 1, a cost
        // above it gives 2, and a negative cost stays 0. With costlimit 18000, costs of 18000,
        // 18001 and -1 give 1, 2 and 0.
        int rownum = costmatrix.length;
        int colnum = costmatrix[0].length;
        int[][] result = new int[rownum][colnum];
        for (int i = 0; i < rownum; i++)
        {
            for (int j = 0; j < colnum; j++)
            {
                if (costmatrix[i][j] != null)
                {
                    double cost = 0.0;

                    if (by_time)
                    {
                        cost = costmatrix[i][j].travelTime;
                    }
                    else
                    {
                        cost = costmatrix[i][j].travelDistance;
                    }

                    if (cost >= 0 && cost <= costlimit)
                    {
                        result[i][j] = 1;
                    }
                    else if (cost > costlimit)
                    {
                        result[i][j] = 2;
                    }
                }
            }
        }
        return result;
    }


    private void
    collectLvl0Cells(CellCost[][] cm_lvl0tol0r, double cost, List<Cell> lvl0CellList, List<Double> lvl0CellCostList, boolean useHwyTc, boolean byTime)
        throws NetworkAccessException
    {
        // Based Boundary Model output categorize the nodes
        // 1. inner boundary
        // 2. outer boundary
        // 3. intersection of inner and outer boundary
        int[][] modeledMatrix = modelCostMatrix(cm_lvl0tol0r, cost, byTime);
        // useHwyTc becomes includeHWY in checkEightWay, which decides whether interior
        // within-limit cells are kept.
        int[][] boundaryModel = categorizeBoundary(modeledMatrix, useHwyTc);

        int lvl0 = 0;
        int rownum = boundaryModel.length;
        int colnum = boundaryModel[0].length;
        Cell[][] lvl0CellMatrix = this.grid.getCells()[lvl0];
        for (int r = 0; r < rownum; r++)
        {
            for (int c = 0; c < colnum; c++)
            {
                // Every nonzero code is collected here, code 3 included, while the level-1 step
                // through retrieveInnerBound keeps only codes 1 and 2.
                if (boundaryModel[r][c] >= 1)
                {
                    CellCost cellcost = cm_lvl0tol0r[r][c];
                    int idx_r = cellcost.row;
                    int idx_c = cellcost.col;
                    Cell lvl0Cell = lvl0CellMatrix[idx_r][idx_c];
                    lvl0CellList.add(lvl0Cell);
                    // The cost list grows in step with the cell list, so index i in both describes
                    // the same cell. The cost is the estimate from the modified matrix, which
                    // findLvl1Cells later passes on as basecost.
                    lvl0CellCostList.add(byTime ? (double) cellcost.travelTime : cellcost.travelDistance);
                }
            }
        }
    }


    /**
     * Expands each level-0 boundary cell into level-1 cells and joins the results in input order.
     * It relies on both lists having equal length, as collectLvl0Cells ensures, and a level-1 cell
     * reached from several level-0 cells appears once for each of them.
     */
    private List<Cell>
    findLvl1Cells(double[] point, List<Cell> lvl0CellList, List<Double> lvl0CellCostList, double cost, Direction direction, boolean includeHWY, boolean by_time)
    {
        List<Cell> lvl1Cells = new ArrayList<Cell>();
        CellCost[][] cm_l0tol1r = null;

        for (int i = 0; i < lvl0CellList.size(); i++)
        {
            Cell lvl0Cell = lvl0CellList.get(i);
            double cellCost = lvl0CellCostList.get(i);
            List<Cell> ns = findLvl1CellsHelper(point, lvl0Cell, cellCost, cost, direction, includeHWY, by_time);
            lvl1Cells.addAll(ns);
        }

        return lvl1Cells;
    }


    /**
     * Uses the level-0 cell as the reference for estimatePBi and its estimated cost as basecost,
     * so level-1 estimates build on the cost already reached at that level-0 cell.
     */
    private List<Cell>
    findLvl1CellsHelper(double[] point, Cell lvl0Cell, double cost, double cost_limit, Direction direction, boolean includeHWY, boolean byTime)
    {
        // delta to lvl 1;
        // phase 3: find the L1 cells in CM_L0toL1
        CellCost[][] cm_lvl0tol1 = lvl0Cell.getL0tol1();
        // BACKWARD switches to getL0tol1r; every other direction uses getL0tol1.
        if (direction == Direction.BACKWARD)
        {
            cm_lvl0tol1 = lvl0Cell.getL0tol1r();
        }

        int lvl1 = 1;
        CellCost[][] cm_lvl1 = modifyCellCostMatrix(point, lvl0Cell, cm_lvl0tol1, cost, lvl1, byTime);

        int[][] modeledMatrix_lvl1 = modelCostMatrix(cm_lvl1, cost_limit, byTime);
        int[][] boundaryModel_lvl1 = categorizeBoundary(modeledMatrix_lvl1, includeHWY);

        return retrieveInnerBound(boundaryModel_lvl1, cm_lvl1, cost_limit, lvl1, byTime);
    }


    /**
     * Models the same modified level-0 matrix again and keeps every cell coded 1, meaning its
     * estimated cost is within the limit, whether or not it lies on a boundary.
     */
    private List<Cell>
    findLvl0InnerCell(CellCost[][] cm_l0tol0r, double cost_limit, boolean byTime)
    {
        int[][] modeledMatrix_lvl0 = modelCostMatrix(cm_l0tol0r, cost_limit, byTime);
        int rownum = modeledMatrix_lvl0.length;
        int colnum = modeledMatrix_lvl0[0].length;
        int level = 0;

        List<Cell> resultList = new ArrayList<Cell>();

        for (int i = 0; i < rownum; i++)
        {
            for (int j = 0; j < colnum; j++)
            {
                if (modeledMatrix_lvl0[i][j] == 1)
                {
                    CellCost cellcost = cm_l0tol0r[i][j];
                    int idx_r = cellcost.row;
                    int idx_c = cellcost.col;

                    Cell cell = this.grid.getCells()[level][idx_r][idx_c];
                    resultList.add(cell);
                }
            }
        }

        return resultList;
    }


    /**
     * Returns the level-1 refinements first and then, when include_inner is set, the level-0
     * within-limit cells. Duplicates are not removed, either between the two groups or within
     * them.
     */
    private List<Cell>
    withinCostNodes(double[] point, double cost, Direction direction, boolean include_inner, boolean includeHWY, boolean byTime)
        throws NetworkAccessException,
               NetworkAnalysisException
    {
        double startTime = System.currentTimeMillis();
        // A point must hold exactly an x and a y; anything else is rejected before any grid
        // lookup.
        if (point == null || point.length != 2)
        {
            throw new IllegalArgumentException();
        }

        logger.debug("\np location: " + point[0] + ", " + point[1] + "\n");

        CellCost[][] cm_lvl0tol1 = null;
        int lvl0 = 0;
        int lvl1 = 1;
        // phase 1: find lvl0 and lvl1 tc
        Cell tc_lvl0 = findTc(point, lvl0);
        Cell tc_lvl1 = findTc(point, lvl1);
        logger.info("Find target cell lvl0 and lvl1 that input point located: " + (System.currentTimeMillis() - startTime) + " ms.\n");

        // phase 2: get CM_L0toL0 or equavalents
        startTime = System.currentTimeMillis();
        CellCost[][] cm_lvl0tol0r = null;
        // BACKWARD reads the reverse level-0 matrix; FORWARD and any other direction read
        // getL0tol0.
        if (direction == Direction.BACKWARD)
        {
            cm_lvl0tol0r = tc_lvl0.getL0tol0r();
        }
        else
        {
            cm_lvl0tol0r = tc_lvl0.getL0tol0();
        }

        logger.info("wicp direction " + direction + "\n");

        // estimate associated distance from target cell lvl 0 to target cell lvl1
        startTime = System.currentTimeMillis();
        // The entry that links the two target cells gives current_pp, the base cost added to every
        // level-0 estimate. If findTcL1CellCost falls back, this base comes from the last non-null
        // entry instead.
        CellCost defaultTcL1CellCost = findTcL1CellCost(tc_lvl0, tc_lvl1, direction);
        double current_pp = byTime ? (double) defaultTcL1CellCost.travelTime : defaultTcL1CellCost.travelDistance;
        logger.info("Estimated sp cost: " + (System.currentTimeMillis() - startTime) + " ms.\n");
        logger.info("Estimated sp cost: " + current_pp);

        startTime = System.currentTimeMillis();
        // The same modified matrix feeds both the boundary collection and the inner-cell search
        // below, so both work on identical estimates.
        CellCost[][] cm_lvl0toR = modifyCellCostMatrix(point, tc_lvl0, cm_lvl0tol0r, current_pp, lvl0, byTime);

        // 1. inner boundary
        // 2. outer boundary
        // 3. intersection of inner and outer boundary
        List<Cell> lvl0CellList = new ArrayList<Cell>();
        ArrayList<Double> lvl0CellCostList = new ArrayList<Double>();
        collectLvl0Cells(cm_lvl0toR, cost, lvl0CellList, lvl0CellCostList, includeHWY, byTime);
        logger.info("get lvl0 cell from cm: " + (System.currentTimeMillis() - startTime) + " ms.\n");
        logger.info("num of lvl0 cells: " + lvl0CellList.size());

        startTime = System.currentTimeMillis();
        List<Cell> lvl1CellList = new ArrayList<Cell>();
        lvl1CellList = findLvl1Cells(point, lvl0CellList, lvl0CellCostList, cost, direction, includeHWY, byTime);
        logger.info("get lvl1 cell from cm: " + (System.currentTimeMillis() - startTime) + " ms.\n");
        logger.info("num of lvl1 cells: " + lvl1CellList.size());

        // phase 4: retrieve nodes id;
        List<Cell> innerNBoundCells = new ArrayList<Cell>();
        innerNBoundCells.addAll(lvl1CellList);

        if (include_inner)
        {
            // delta to lvl 0 - find inner cell of TC(p).L0toL0
            startTime = System.currentTimeMillis();
            List<Cell> lvl0InnerCellList = findLvl0InnerCell(cm_lvl0toR, cost, byTime);
            logger.info("get lvl0 inner cell from cm: " + (System.currentTimeMillis() - startTime) + " ms.\n");
            logger.info("num of inner cells: " + lvl0InnerCellList.size());

            innerNBoundCells.addAll(lvl0InnerCellList);
        }
        logger.info("num of input node id: " + innerNBoundCells.size());

        return innerNBoundCells;
    }


    /**
     * If the log file cannot be opened, the trace is printed and the level and flags are still
     * applied.
     */
    private static void
    setLogging(String logName, int level)
    {
        try
        {
            Logger.addGlobalOutputStream(new PrintStream(new FileOutputStream(logName)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Logger.setGlobalLevel(level);
        Logger.setGlobalFlags(2);
    }
}
