package oracle.spatial.network.ch.grid;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.analysis.PointOnNet;
import oracle.spatial.network.ch.analysis.ContractionHierarchyNetworkAnalyst;
import oracle.spatial.util.Logger;

/**
 * 
 * The grid class to build and operate grid.
 * The grid consists of rows*columns level 0 (or lowest level) cells.
 * At the same time, the grid is divided into several (numOfLevel) levels, which
 * are used to evaluate travel time / distance between grid cells at certain levels.
 * Travel time / distance between level 0 cells are computed and stored.
 * And travel time / distance for cells at other levels are computed
 * if needed.
 * 
 *
 */
public class Grid implements Serializable
{
  private static final long serialVersionUID = 1L;
  private static Logger logger = Logger.getLogger(Grid.class.getName());  

  // minimum bounding rectangle
  private double[] mbr;

  // number of grid levels
  private static final int numOfLevel = 2;

  // distances of grid in different levels
  private double[] distances = new double[] {55, 11};

  // degrees of grid in different levels
  private double[] degrees = new double[] {0.5, 0.1};

  // number of cells in different levels
  private int[] numOfCell = new int[] {0, 0};

  // In a 3d array, it hold an array of array of cells in an order of 
  // lowest level (0) to higher levels, from left to right and bottom to top.
  private Cell[][][] cells;

  /**
   * For each level, a [row][column] array of cell rectangles [minx, miny, maxx, maxy]. It is never
   * serialized and is always rebuilt from mbr and degrees.
   */
  private double[][][][] gridMBRs;

  /**
   * Constructor
   * 
   * @param smbr
   * @param distances
   */
  public Grid(double[] smbr, double[] distances, Cell[][][] cells, int[] numOfCell)
  {
    // degrees is derived from distances and replaces the field defaults. distances needs at least
    // numOfLevel entries and mbr needs four, since both are read by index here and in writeObject.
    this.mbr = smbr;
    this.distances = distances;
    this.degrees = distances2Degrees(this.distances);
    this.cells = cells;
    this.numOfCell = numOfCell;

    // need to be able to regenerate the grid mbr, which can be used by Constructor as well when grid is read in thru ObjectInputStream.
    this.gridMBRs = generateGridMBRs(); 

  }

  /**
   * Number of level 1 cells along each side of a level 0 cell. Degrees {0.5, 0.1} give 5. The ratio
   * is rounded, since {0.3, 0.1} give 2.9999999999999996.
   */
  protected int getL0L1Rate(){
    return (int) Math.round(degrees[0] / degrees[1]);
  }  


  /**
   * mbr = [minx, miny, maxx, maxy]
   * distance = degree type 
   * 
   * @return grid mbr for each level.
   */
  private double[][][][] generateGridMBRs()
  {
    logger.debug("\nCreating grid mbrs in different levels ...\n");

    double[][][][] gMBRs = new double[numOfLevel][][][];

    for (int k = 0; k < numOfLevel; k++)
    {
      // Cells at each level are square, with degrees[k] on both sides.
      gMBRs[k] = splitMBR(mbr, degrees[k], degrees[k]);
    }

    return gMBRs;
  }


  /**
   * Puts the given values into a matrix shaped like the given cells.
   * Null cells get 0.0.
   * @param cellSet cells of any level in a grid cell shape
   * @param values flat array of values for the non-null cells, in row order
   * @return
   */
  protected static double[][] createResultMatrix(Cell[][] cellSet, double[] values) {
    // Values are consumed in row-major order for non-null cells only, so values needs at least as
    // many entries as there are non-null cells. Extra entries are ignored. cellSet needs at least
    // one row.
    int m = cellSet.length;
    int n = cellSet[0].length;

    double[][] resultMatrix = new double[m][n];
    int idx = 0;
    // loop and put transportation cost info into existing cells
    for (int j = 0; j < m; j++) {
      for (int i = 0; i < n; i++) {
        if (cellSet[j][i] == null) {
          resultMatrix[j][i] = 0.0;
        }
        else {
          resultMatrix[j][i] = values[idx++];
        }
      }
    }
    return resultMatrix;
  }
  
  
  /**
   * split mbr into long and lat cell sizes
   * 
   * @param dx a float
   * @param dy a float
   * @param smbr [xmin, ymin, xmax, ymax]
   * @return double[][][] two-dimensional array of cell mbrs, arranged like columns long and rows lat.
   *                     In each 3rd array, 4 mbr coords are in an order of minx, miny, maxx, maxy
   */
  protected static double[][][] splitMBR(double[] smbr, double dx, double dy) {
    double xmin = smbr[0];
    double ymin = smbr[1];
    double xmax = smbr[2];
    double ymax = smbr[3];

    // Rounds the cell count up, so the last column reaches past xmax when the width is not a
    // multiple of dx. For example, width 1.2 with dx 0.5 gives d = 2.4 and 3 columns, the last
    // spanning 1.0 to 1.5 from xmin.
    double d = (xmax - xmin) / dx;
    int t = (int) d;
    int m = t < d ? t + 1 : t; // m: # of column

    d = (ymax - ymin) / dy;
    t = (int) d;
    int n = t < d ? t + 1 : t; // n: # of row

    // Indexed as [row][column], with rows running bottom to top by y and columns left to right by
    // x. Callers read index [0], so the mbr needs a positive width and height.
    double[][][] gridLines = new double[n][m][4];

    double adx = dx;
    double ady = dy;
    logger.info("Grid dx, dy = " + adx + ", " + ady);
    
    for (int ir = 0; ir < n; ir++)   // irow
    {
      for (int ic = 0; ic < m; ic++)  // icolumn
      {
        // Edges are computed from xmin and ymin by multiplication, not by adding steps, so
        // neighbouring cells share exactly the same edge values.
        gridLines[ir][ic] = new double[] { xmin + ic * adx, ymin + ir * ady, xmin + (ic + 1) * adx,
          ymin + (ir + 1) * ady };
      }
    }

    return gridLines;
  }


  /**
   * <pre>
   * To construct a rectangular mbr around the starting point based on the query range. 
   * </pre> 
   * @param nodeCoord - starting point location
   * @param dist - thematic range
   * @param unit - thematic range unit
   * @return  mbr of the rectangular grid area.
   */
  private static double[] estimateMBR(double[] nodeCoord, double dist, String unit) {
    // Builds a box centered on nodeCoord whose width and height each grow linearly with the query
    // radius derived from dist and unit.
    int tileNum = 10;
    double deviate = 2.5;
    double milesPerKM = 1.60934;
    int mPerKM = 1000;
    
    double metersPerHour = 60.0;
    double metersPerMinute = 60.0;
    double metersPerSecond = 3600.0;

    // A null or empty unit is read as "meter". A unit matching no case falls to the default
    // branch, dist times deviate.
    if(unit == null || unit.length() == 0){
      logger.debug("Using default unit 'meter'... ");
      unit = "meter";      
    }
    
    double queryRadius = 0;
    
    switch(unit)
    {
      case "meter":
        // For example, 20000 meters gives 20000 * 2.5 / 1000 = 50, and miniRange below is then 5.
        queryRadius = dist * deviate / mPerKM;
        break;
      case "mile":
        queryRadius = dist * deviate * milesPerKM;
        break;
      case "hour":
        queryRadius = dist * metersPerHour * milesPerKM * deviate;
        break;
      case "minute":
        queryRadius = (dist / metersPerMinute) * metersPerHour * milesPerKM * deviate;
        break;
      case "second":
        queryRadius = dist / metersPerSecond * metersPerHour * milesPerKM * deviate;
        break;
      default:
        queryRadius = dist * deviate;
        break;
    }
    
    double miniRange = queryRadius / tileNum;
    double metaWidth = 0.1146341463414634 * miniRange;
    double metaHeight = 0.0888888888888889 * miniRange;
    double x = nodeCoord[0];
    double y = nodeCoord[1];
    double xmin = x - metaWidth / 2;
    double ymin = y - metaHeight / 2;
    double xmax = x + metaWidth / 2;
    double ymax = y + metaHeight / 2;
    return new double[] { xmin, ymin, xmax, ymax };
  }

  /**
   * Binary search over the columns of row 0. It needs columns ordered left to right with touching
   * edges, as splitMBR builds them. An x on a shared edge may land in either neighbour. An x left
   * of the grid clamps to column 0, and an x right of it clamps to the last column.
   */
  protected static int colIndex(double[] coord, final double[][][] gridMbr, final int ncolumn) {
    double x = coord[0];
    int low = 0;
    int high = ncolumn - 1;

    while (low <= high) {
      int mid = low + (high - low) / 2;
      double xmin = gridMbr[0][mid][0];
      double xmax = gridMbr[0][mid][2];
      if (x <= xmax && x >= xmin) {
        return mid;
      }
      if (x > xmax) {
        low = mid + 1;
      }
      else
        high = mid - 1;
    }
    // out of the right
    if (low >= ncolumn - 1)
      return ncolumn - 1;
    // out of the left
    return 0;
  }

  /**
   * Same search over the rows of column 0. A y below the grid clamps to row 0, and a y above it
   * clamps to the last row.
   */
  protected static int rowIndex(double[] coord, final double[][][] gridMbr, final int nrows) {
    double y = coord[1];
    int low = 0;
    int high = nrows - 1;

    while (low <= high) {
      int mid = low + (high - low) / 2;
      double ymin = gridMbr[mid][0][1];
      double ymax = gridMbr[mid][0][3];

      if (y <= ymax && y >= ymin) {
        return mid;
      }
      
      if (y > ymax) {
        low = mid + 1;
      }
      else {
        high = mid - 1;
      }
    }

    // over the top
    if (low >= nrows - 1) {
      return nrows - 1;
    }
    
    // out of bottom
    return 0;
  }

  @Override
  public String toString() {
    StringBuilder gridInfo = new StringBuilder();

    gridInfo.append("Grid Info:\n");
    gridInfo.append("mbr: " + Arrays.toString(mbr) + "\n");
    gridInfo.append("number of level: " + numOfLevel + "\n");
    gridInfo.append("distances: " + Arrays.toString(distances) + "\n");
    gridInfo.append("number of cells: " + Arrays.toString(numOfCell) + "\n");

    return gridInfo.toString();
  }

  /**
   * Returns the block of cells from the row and column holding the lower-left corner to those
   * holding the upper-right corner, both clamped to the grid. Null cells are kept in place, so the
   * shape matches that grid window. mbr is [minx, miny, maxx, maxy] with each min not above its
   * max, or the block size can turn negative.
   */
  protected Cell[][] scanMBR(int level, double[] mbr) {
    double[][][] grids = this.getGridMBRs()[level];
    Cell[][] levelCells = this.getCells()[level];

    int nrows = grids.length;
    int ncolumns = grids[0].length;

    double[] lowerLeft = new double[] { mbr[0], mbr[1] };
    double[] upperRight = new double[] { mbr[2], mbr[3] };

    int irow = rowIndex(lowerLeft, grids, nrows);
    int icol = colIndex(lowerLeft, grids, ncolumns);

    int irow1 = rowIndex(upperRight, grids, nrows);
    int icol1 = colIndex(upperRight, grids, ncolumns);
    
    List<Cell> cellList = new ArrayList<Cell>();
    Cell[][] covered = new Cell[irow1 - irow + 1][icol1 - icol + 1];
    for (int i = irow; i <= irow1; i++) {
      for (int j = icol; j <= icol1; j++) {
        Cell cell = levelCells[i][j];
        covered[i - irow][j - icol] = cell;
        if (cell != null) {
          cellList.add(cell);
        }
      }
    }
    
    return covered;
  }


  /**
   * Convert distances to degree unit
   * @param distances
   * @return
   */
  protected static double[] distances2Degrees(double[] distances) {
    // Null in gives null out.
    if (distances == null)
      return null;

    int n = distances.length;
    double[] degrees = new double[n];

    for (int i = 0; i < n; i++) {
      degrees[i] = dist2Degree(distances[i]);
    }

    return degrees;
  }


  /**
   * Scales distance linearly so that refDistance maps to refDegree, then truncates to four
   * decimals. For example, 55 gives 0.5, 11 gives 0.1, and 30 gives 2727.27, truncated to 2727, so
   * 0.2727.
   */
  private static double dist2Degree(double dist) {
    int num = (int) (dist / (refDistance) * refDegree * degreeInFoot);
    return num / degreeInFoot;
  }


  // the reference distance and degrees. They are used to create a converting function
  // between distance and degree
  private final static double refDistance = 11;

  private final static double refDegree = 0.1;

  // scale used to truncate the degree to four decimals
  private static final double degreeInFoot = 10000.0;


  /**
   * Writes a custom layout that readObject reads back field by field, so the two orders must stay
   * identical. Only non-null cells are written, with nothing marking their positions, so every
   * cell must carry its own row and column. An IOException is rethrown unchecked, so a failed
   * write reaches the caller.
   */
  private void writeObject(ObjectOutputStream out) {
    try {
      for (int i = 0; i < 4; i++) {
        out.writeDouble(mbr[i]);
      }

      for (int i = 0; i < numOfLevel; i++) {
        out.writeDouble(distances[i]);
      }

      for (int k = 0; k < numOfLevel; k++) {
        logger.debug("writeObject k = " + k);
        // readObject uses this count to know how many cells follow, so it must match the non-null
        // cells written below.
        out.writeInt(numOfCell[k]);
        Cell[][] c = cells[k];

        int nrows = c.length;
        int ncolumns = c[0].length;

        out.writeInt(nrows);
        out.writeInt(ncolumns);

        for (int i = 0; i < nrows; i++) {
          for (int j = 0; j < ncolumns; j++) {
            if (c[i][j] != null) {
              // For the top level, just serialize cells directly, 
              // For other levels, use cell.writeObjectLite(out) instead.
              if (k == 0) {
                 // Level 0 cells use writeObject and higher levels writeObjectLite. readObject
                 // must take the same branch for each level.
                 out.writeObject(c[i][j]);
              } else {
                 c[i][j].writeObjectLite(out);
              }
            }
          }
        }
      }
    } catch (IOException i) {
      throw new RuntimeException(i);
    }
  }


  /**
   * Reads the layout written by writeObject in the same order: four mbr doubles, numOfLevel
   * distances, then for each level the cell count, the row and column counts, and the cells.
   * Degrees and grid MBRs are not in the stream. They are rebuilt from distances and mbr, so
   * degrees set through setDegrees do not survive a round trip.
   */
  private void readObject(ObjectInputStream in) {
    try {
      mbr = new double[4];
      for (int i = 0; i < 4; i++) {
        mbr[i] = in.readDouble();
      }

      cells = new Cell[numOfLevel][][];
      distances = new double[numOfLevel];
      for (int i = 0; i < numOfLevel; i++) {
        distances[i] = in.readDouble();
      }

      degrees = distances2Degrees(distances);

      numOfCell = new int[numOfLevel];
      for (int k = 0; k < numOfLevel; k++) {
        logger.debug("readObject k = " + k);

        numOfCell[k] = in.readInt();
        int nrows = in.readInt();
        int ncolumns = in.readInt();

        cells[k] = new Cell[nrows][ncolumns];
        for (int i = 0; i < nrows; i++) {
          for (int j = 0; j < ncolumns; j++) {
            cells[k][i][j] = null;
          }
        }

        // Exactly numOfCell[k] cells are read, so the writer's count must equal the number of
        // non-null cells in that level. Otherwise every later value is read from the wrong
        // position.
        for (int i = 0; i < numOfCell[k]; i++) {
          try {
            Cell cell = null;
            // For the top level, cells are deserialized directly, 
            // For other levels, use cell.readObjectLite(in) instead.
            if (k == 0) {
               cell = (Cell) in.readObject();
            } else {
               cell = new Cell();
               cell.readObjectLite(in);
            }

            // Each cell is placed by its own row and column, so its position in the stream does
            // not matter. Slots that are not filled stay null.
            cells[k][cell.getRow()][cell.getColumn()] = cell;
          } catch (ClassNotFoundException c) {
            throw new RuntimeException(c);
          }
        }
      }

      // need to be able to regenerate the grid mbr, which can be used by Constructor as well when grid is read in thru ObjectInputStream.
      gridMBRs = generateGridMBRs(); 
    } catch (IOException i) {
      throw new RuntimeException(i);
    }
  }

  
  /**
   * compute CM, by computing from origin to every end node within it range,
   * splitting the level 0 rows over the thread pool when it is available.
   * 
   * @param analyst
   * @param ncRange, this value is in the preprocess parameters
   * @param direction
   * @param isTravelTime
   * @param targetLevel
   */
  protected void precomputeCostMatrixMultiThread(ContractionHierarchyNetworkAnalyst analyst,
    int ncRange,  Direction direction, boolean isTravelTime, int targetLevel) {
    
    // single thread scenario:
    if(ThreadPoolManager.getInstance().isThreadPoolStarted() == false){
      // A pool that is not started, or that has one thread, runs all rows in the caller's thread.
      logger.info("Single Thread:");
      precomputeCostMatrix(analyst, direction, isTravelTime, targetLevel);
      return;
    } else if (ThreadPoolManager.getInstance().getNumberOfThreads() == 1){
      logger.info("Single Thread:");
      precomputeCostMatrix(analyst, direction, isTravelTime, targetLevel);
      return;
    }

    // multiple threads scenario:
    int cellRow = cells[0].length;

    Future<?>[] futures = new Future<?>[ThreadPoolManager.getInstance().getNumberOfThreads()];

    // Rows are split into equal blocks, and the last task also takes the remainder. For example,
    // 23 rows over 4 threads gives segment 5 and ranges [0,5), [5,10), [10,15), [15,23). With more
    // threads than rows, segment is 0 and every task but the last gets an empty range. The ranges
    // never overlap, so each task writes into different level 0 cells.
    int segment = cellRow / ThreadPoolManager.getInstance().getNumberOfThreads();
    int rowStart = 0;
    int rowEnd = 0;

    for (int i = 0; i < ThreadPoolManager.getInstance().getNumberOfThreads(); i++) {
      if(i == ThreadPoolManager.getInstance().getNumberOfThreads() - 1){
        rowEnd = cellRow;
      } else {
        rowEnd = rowStart + segment;
      }
      
      logger.debug("rowStart=" + rowStart + " rowEnd=" +  rowEnd);
      
      Callable<Void> callable =
          new SameLevelCMCallable(analyst, ncRange, rowStart, rowEnd, direction, 
              isTravelTime, targetLevel);

      rowStart = rowEnd;
      futures[i] = ThreadPoolManager.getInstance().getExecutor().submit(callable);
    }

    // Blocks until every task is done, so all cost matrices are filled on return. A task failure
    // or an interrupt stops the wait and is rethrown unchecked.
    for (int i = 0; i < ThreadPoolManager.getInstance().getNumberOfThreads(); i++) {
      try {
        futures[i].get();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new RuntimeException(e);
      } catch (ExecutionException e) {
        throw new RuntimeException(e.getCause());
      }
    }
  }

  
  /**
   * compute CM, by computing from origin to every end node within it range,
   * for the level 0 rows in [rowStart, rowEnd)
   * 
   * @param analyst
   * @param ncRange, this value is in the preprocess parameters
   * @param rowStart
   * @param rowEnd
   * @param direction
   * @param isTravelTime
   * @param targetLevel
   */
  protected void precomputeCostMatrixSingleThread(ContractionHierarchyNetworkAnalyst analyst,
    int ncRange, int rowStart, int rowEnd, Direction direction, boolean isTravelTime, int targetLevel) {

    Cell[][] coverage = this.cells[0];
    int coverageRow = coverage.length;
    int coverageCol = coverage[0].length;
    logger.debug("level0 cells: " + coverageRow + "x" + coverageCol + "\n");
    logger.debug("level0 cells: [" + rowStart + ", " + rowEnd + ")\n");
    // loop and put transportation cost info into existing cells
    for (int i = rowStart; i < rowEnd; i++) {
      for (int j = 0; j < coverageCol; j++) {
        logger.debug("i, j: " + i + ", " + j);
        Cell cellLevel0 = coverage[i][j];
        if (cellLevel0 != null) {
          Cell[][] coverageCells = getTargetLvlCellsfromLvl0Cell(cellLevel0, targetLevel);

          PointOnNet[] pointOnNets = GridDao.cellsToPointOnNets(analyst.getUserDataManager()
            .getNodeIdMap(), coverageCells);
          PointOnNet[][] netDestinations = new PointOnNet[pointOnNets.length][1];

          for (int k = 0; k < pointOnNets.length; k++) {
            netDestinations[k][0] = pointOnNets[k];
          }

          int nodeId = cellLevel0.getNodeId();
          // use the highway node for travel time when available
          if(isTravelTime && cellLevel0.getCentroidNodeCoordsHighway() != null){
            // Travel time starts from the cell's highway node when the cell has highway
            // coordinates. Distance always starts from the centroid node.
            nodeId = cellLevel0.getNodeIdHighway();
          }
          PointOnNet netOrigin = new PointOnNet(analyst.getUserDataManager().getNodeIdMap().getExternalId(nodeId));
          PointOnNet[][] netOrigins = {{netOrigin}};
          double[][] retMatrix = null;

          if (analyst != null) {
            long t1 = System.currentTimeMillis();
            try {
              retMatrix = analyst.manyToManyShortestPathCosts(netOrigins, netDestinations, direction);
            } catch (NetworkAccessException e) {
              throw new RuntimeException(e);
            } catch (NetworkAnalysisException e) {
              throw new RuntimeException(e);
            }
            logger.debug("ch java cm time 1 to " + pointOnNets.length + ": " + (System.currentTimeMillis() - t1) + " ms.\n");
          }

          // travel time or travel distance for query from origin to its coverage
          double[] queryOrigCost = null;
          if(retMatrix != null && retMatrix.length > 0){
            queryOrigCost = retMatrix[0];
          }

          CellCost[][] queryCostCells = createHelperCostMatrix(queryOrigCost, coverageCells, isTravelTime);
          
          // e.g. cellLevel0, coverageCells, queryCostCells, to be saved into cellLevel0.level0ToLevel1[][] 
          updateCellCostMatrix(i, j, queryCostCells, targetLevel, direction, isTravelTime);
        }
      }
    }
  }

  /**
   * Create a cost matrix shaped like the destination cells, holding both
   * travel time and travel distance of the non-null cells.
   * 
   * <pre>
   * @param oneToMany
   *          - travel times from the origin, in row order of the non-null destination cells; may be null
   * @param distOneToMany
   *          - travel distances from the origin, in the same order; may be null
   * @param destCells
   *          - it is used to determine cost matrix row and column size; and also row/column index for each cost element.
   * @return 
   * </pre>
   */
  private CellCost[][] createHelperCostMatrix(double[] oneToMany, double[] distOneToMany, Cell[][] destCells) {

    // A null array leaves its field at the default while idx still advances, so both arrays share
    // one position per non-null cell.
    int m = destCells.length;
    int n = destCells[0].length;

    CellCost[][] cost = new CellCost[m][n];
    int idx = 0;
    // loop and put transportation cost info into existing cells
    for (int j = 0; j < m; j++) {
      for (int i = 0; i < n; i++) {
        Cell c = destCells[j][i];
        if (c == null) {
          cost[j][i] = null;
        }
        else {
          cost[j][i] = new CellCost();
          cost[j][i].row = c.getRow();
          cost[j][i].col = c.getColumn();
          if (oneToMany != null) {
            cost[j][i].travelTime = (int) oneToMany[idx];
          }
          if (distOneToMany != null) {
            cost[j][i].travelDistance = (int) distOneToMany[idx];
          }
          idx++;
        }
      }
    }
    return cost;
  }
  
  
  /**
   * oneToMany must list costs in the same row-major order of non-null cells used here. Only
   * travelTime or travelDistance is set, and the other field keeps its default.
   */
  private CellCost[][] createHelperCostMatrix(double[] oneToMany, Cell[][] destCells, boolean isTravelTime) {

    int m = destCells.length;
    int n = destCells[0].length;

    CellCost[][] cost = new CellCost[m][n];
    int idx = 0;
    // loop and put transportation cost info into existing cells
    for (int j = 0; j < m; j++) {
      for (int i = 0; i < n; i++) {
        Cell c = destCells[j][i];
        if (c == null) {
          cost[j][i] = null;
        }
        else {
          cost[j][i] = new CellCost();
          cost[j][i].row = c.getRow();
          cost[j][i].col = c.getColumn();
          if (isTravelTime) {
            // The cast truncates, so a cost of 12.9 is stored as 12.
            cost[j][i].travelTime = (int) oneToMany[idx];
          } else {
            cost[j][i].travelDistance = (int) oneToMany[idx];
          }
          idx++;
        }
      }
    }
    return cost;
  }

  /**
   * Returns the r by r block of level 1 cells inside the given level 0 cell. For example, with r =
   * 5, level 0 cell (2, 3) covers level 1 rows 10 to 14 and columns 15 to 19. Slots past the level
   * 1 grid edge are null.
   */
  private Cell[][] get2ndLvlCellsfrom1stLvlCell(Cell originLvl0Cell){
    int row = originLvl0Cell.getRow();
    int col = originLvl0Cell.getColumn();
    int r = (int) Math.round(degrees[0] / degrees[1]);
    
    Cell[][] lvl2Cells = new Cell[r][r];
    
    Cell[][] lvl1Cells = this.cells[1];
    int rows = this.cells[1].length;
    int cols = this.cells[1][0].length;
    
    for(int i = 0; i < r; i++){
      for(int j = 0; j < r; j++){
        if(row * r + i < rows && col * r + j < cols){
          lvl2Cells[i][j] = lvl1Cells[row * r + i][col * r + j];
        } else {
          lvl2Cells[i][j] = null;
        }
      }
    }
    
    return lvl2Cells;
  }
  
  /**
   * A level 1 target uses the child block inside the cell. Any other level uses the level 0 cells
   * within a box estimated around the cell's centroid node.
   */
  private Cell[][] getTargetLvlCellsfromLvl0Cell(Cell lvl0Cell, int targetLevel){
    if(targetLevel == 1){
      return get2ndLvlCellsfrom1stLvlCell(lvl0Cell);
    }
    double[] centroidNodeCoords = lvl0Cell.getCentroidNodeCoords();
    
    double t1 = System.currentTimeMillis();

    // estimateMBR returns [minX, minY, maxX, maxY]
    double[] mbr = estimateMBR(centroidNodeCoords, Preprocessor.lvl0RangeInKM, "KM");
    logger.debug("estimateMBR: " + (System.currentTimeMillis() - t1) + " ms.\n");
           
    double t2 = System.currentTimeMillis();
    
    // coverage cells from origin point's containing cell.
    Cell[][] coverageCells = scanMBR(0, mbr);

    logger.debug("scanMBR: " + (System.currentTimeMillis() - t2) + " ms.\n");
      
    logger.debug("covered lvl0 cell size: " + coverageCells.length + " x " + coverageCells[0].length);
    
    return coverageCells;
  }
  
  /**
   * compute CM, by computing from origin to every end node within it range. The range is defined in preprocess parameters.
   * 
   * @param analyst
   * @param direction
   * @param isTravelTime
   * @param targetLevel
   */
  protected void precomputeCostMatrix(
    ContractionHierarchyNetworkAnalyst analyst, Direction direction, boolean isTravelTime, int targetLevel) {
    // loop through all level0 geographic grid cell
    Cell[][] coverage = this.cells[0];

    int coverageRow = coverage.length;
    int coverageCol = coverage[0].length;

    // loop through all level0 cells
    for (int i = 0; i < coverageRow; i++) {
      for (int j = 0; j < coverageCol; j++) {
        Cell cellLevel0 = coverage[i][j];
        if (cellLevel0 != null) {
          long t1 = System.currentTimeMillis();
          Cell[][] coverageCells = getTargetLvlCellsfromLvl0Cell(cellLevel0, targetLevel);
    
          logger.debug("covered cell size: " + coverageCells.length + " x " + coverageCells[0].length);
          
          // get the PointOnNets objects from the coverage cells
          PointOnNet[] pointOnNets = GridDao.cellsToPointOnNets(analyst.getUserDataManager().getNodeIdMap(), coverageCells);
          PointOnNet[][] netDestinations = new PointOnNet[pointOnNets.length][1];      
          for(int k = 0; k < pointOnNets.length; k ++){
            netDestinations[k][0] = pointOnNets[k];
          }
          
          int nodeId = cellLevel0.getNodeId();
          // use the highway node for travel time when available
          if(isTravelTime && cellLevel0.getCentroidNodeCoordsHighway() != null){
            // Same choice of origin node as in precomputeCostMatrixSingleThread.
            nodeId = cellLevel0.getNodeIdHighway();
          }
          PointOnNet netOrigin = new PointOnNet(analyst.getUserDataManager().getNodeIdMap().getExternalId(nodeId));
          PointOnNet[][] netOrigins = {{netOrigin}};

          double[][] retMatrix = null;
          if (analyst != null) {
            long t2 = System.currentTimeMillis();
            try {
              retMatrix = analyst.manyToManyShortestPathCosts(netOrigins, netDestinations, direction);
            } catch (NetworkAccessException e) {
              throw new RuntimeException(e);
            } catch (NetworkAnalysisException e) {
              throw new RuntimeException(e);
            }
            logger.debug("ch java cm time 1 to " + pointOnNets.length + ": " + (System.currentTimeMillis() - t2) + " ms.\n");
          }
          double[] oneToMany = null;
          if(retMatrix != null && retMatrix.length > 0){
            oneToMany = retMatrix[0];
          }
          CellCost[][] cellCostMatrix = createHelperCostMatrix(oneToMany, coverageCells, isTravelTime);
          
          // e.g. cellLevel0, coverageCells, queryCostCells, to be saved into cellLevel0.level0ToLevel1[][] 
          updateCellCostMatrix(i, j, cellCostMatrix, targetLevel, direction, isTravelTime);
        }
      }
    }
  }

  
  /**
   * The first matrix computed for a level and direction is stored as given. A later run for the
   * same level and direction copies only the requested field, time or distance, into the stored
   * entries, so a time pass and a distance pass end up in one matrix. Any targetLevel other than 0
   * is treated as level 1.
   */
  private void updateCellCostMatrix(int i, int j, CellCost[][] cellCostMatrix, int targetLevel, Direction direction, boolean isTravelTime) {
    if(targetLevel == 0){
      if (direction == Direction.FORWARD ) {
        if(cells[0][i][j].getL0tol0() == null){
          cells[0][i][j].setL0tol0(cellCostMatrix);
          return;
        }
      } else if(direction == Direction.BACKWARD){
        if(cells[0][i][j].getL0tol0r() == null){
          cells[0][i][j].setL0tol0r(cellCostMatrix);
          return;
        }
      } 
    } else{
      if (direction == Direction.FORWARD ) {
        if(cells[0][i][j].getL0tol1() == null){
          cells[0][i][j].setL0tol1(cellCostMatrix);
          return;
        }
      } else if(direction == Direction.BACKWARD){
        if(cells[0][i][j].getL0tol1r() == null){
          cells[0][i][j].setL0tol1r(cellCostMatrix);
          return;
        }
      } 
    }
      
    updateExsistedCellCostMatrix(i, j, cellCostMatrix, targetLevel, direction, isTravelTime);
  }

  
  /**
   * Any direction other than FORWARD reads the reverse matrix. The new matrix must have the same
   * shape and non-null positions as the stored one, because entries are matched by index.
   */
  private void updateExsistedCellCostMatrix(int i, int j, CellCost[][] cellCostMatrix, int targetLevel, Direction direction, boolean isTravelTime) {
    CellCost[][] existCellCostMatrix = null;
    if(targetLevel == 0){
      if (direction == Direction.FORWARD ) {
        existCellCostMatrix = cells[0][i][j].getL0tol0();
      } else {
        existCellCostMatrix = cells[0][i][j].getL0tol0r();
      }
    } else{
      if (direction == Direction.FORWARD ) {
        existCellCostMatrix = cells[0][i][j].getL0tol1();
      } else {
        existCellCostMatrix = cells[0][i][j].getL0tol1r();
      }
    }
    if(existCellCostMatrix == null){
      return;
    }
    int m = existCellCostMatrix.length;
    int n = existCellCostMatrix[0].length;
    
    for(int x = 0; x < m; x++){
      for(int y = 0; y < n; y++){
        if(existCellCostMatrix[x][y] != null){
          if(isTravelTime){
            existCellCostMatrix[x][y].travelTime = cellCostMatrix[x][y].travelTime;
          } else {
            existCellCostMatrix[x][y].travelDistance = cellCostMatrix[x][y].travelDistance;
          }
        }
      }
    }
  }

  private class SameLevelCMCallable implements Callable<Void> {
    private ContractionHierarchyNetworkAnalyst analystInTime;
    private int ncRange;
    private int rowStart;
    private int rowEnd;
    private Direction direction;
    private boolean isTravelTime;
    private int targetLevel;
    
    SameLevelCMCallable(ContractionHierarchyNetworkAnalyst analystInTime, int ncRange, int rowStart, int rowEnd, 
        Direction direction, boolean isTravelTime, int targetLevel) {
      this.analystInTime = analystInTime;
      this.ncRange = ncRange;
      this.rowStart = rowStart;
      this.rowEnd = rowEnd;
      this.direction = direction;
      this.isTravelTime = isTravelTime;
      this.targetLevel = targetLevel;
    }
    
    @Override
    public Void call() throws Exception {
      precomputeCostMatrixSingleThread(analystInTime, ncRange, rowStart, rowEnd, direction, isTravelTime, targetLevel);
      return null;
    }
  }  

  public double[] getMbr() {
    return mbr;
  }


  public int getNumOfLevel() {
    return numOfLevel;
  }


  public double[] getDistances() {
    return distances;
  }


  public void setDistances(double[] distances) {
    this.distances = distances;
  }


  public double[] getDegrees() {
    return degrees;
  }


  public void setDegrees(double[] degrees) {
    this.degrees = degrees;
  }


  public int[] getNumOfCell() {
    return numOfCell;
  }


  public void setNumOfCell(int[] numOfCell) {
    this.numOfCell = numOfCell;
  }


  public Cell[][][] getCells() {
    return cells;
  }


  public double[][][][] getGridMBRs() {
    return gridMBRs;
  }


  public void setCells(Cell[][][] cells) {
    this.cells = cells;
  }

}
