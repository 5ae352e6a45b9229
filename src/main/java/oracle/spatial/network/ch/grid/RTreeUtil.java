/*
 * Builds a two-level spatial index over network nodes and snaps query points to nearby node ids.
 * buildSmallRTreeList finds one bounding rectangle over all node geometries, splits it into a grid
 * of cells, assigns each node to a single cell and packs one RTree per non-empty cell.
 * buildGlobalRTree packs the bounding boxes of those trees into a top-level RTree whose ids are
 * indexes into the same list. snap searches the top-level tree with a growing box to choose a
 * sub-tree, repeats the growing search inside it and keeps the candidate node nearest to the query
 * point. main loads the two input files, runs these stages in that order and prints their timings.
 */
package oracle.spatial.network.ch.grid;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.io.GeometryReader;
import oracle.spatial.network.ch.io.IOUtility;
import oracle.spatial.network.ch.io.InMemoryGeometryReader;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.util.Logger;
import oracle.spatial.util.RTree;

class RTreeUtil {
	private static Logger logger = Logger.getLogger(RTreeUtil.class.getName());

	public static void main(String[] args) throws FileNotFoundException, NetworkAccessException, IOException {
		System.out.println("Build:\n");
		// optional arguments: the folder of node_id_map.bin and node_geometry.bin, query x and y
		String path = args.length > 0 ? args[0] : "/oradiskvdb1/sampleuser/grid/odf_na_q119";
		String nodeIdMapBinFilePath = path + "/node_id_map.bin";
		String nodeGeometryBinFilePath = path + "/node_geometry.bin";
		// read the input file
		InternalExternalIdMap nodeIDMap;
		// Both streams are closed once the id map is read; the geometry reader opens its own file
		// on the next line.
		try (FileInputStream fileIn = new FileInputStream(nodeIdMapBinFilePath);
				ObjectInputStream objectIn = new ObjectInputStream(fileIn)) {
			nodeIDMap = IOUtility.readInternalExternalIdMap(objectIn);
		}
		GeometryReader geometryReader = new InMemoryGeometryReader(nodeGeometryBinFilePath);
		
		
		// A 10 by 10 grid gives at most 100 sub-trees, fewer when cells are empty.
		int numberOfRows = 10;
		int numberOfCols = 10;
		double start = System.nanoTime();
		List<RTree> rtrees = buildSmallRTreeList(nodeIDMap, geometryReader, numberOfRows, numberOfCols);
		double stop = System.nanoTime();
		// Timings are nanoTime values kept as doubles, so dividing by 1E06 yields milliseconds.
		double milliseconds = (stop - start) / 1E06;
		System.out.println("Loading and building small RTree list takes " + milliseconds + " ms.\n");

		start = System.nanoTime();
		RTree theGlobalMap = buildGlobalRTree(rtrees);
		stop = System.nanoTime();
		milliseconds = (stop - start) / 1E06;
		System.out.println("Build global rtree takes " + milliseconds + " ms.\n");

		// Only a single query point is built, from the second and third arguments when at least
		// three are given.
		double[][] sampleQuery = args.length > 2 ? new double[][] { { Double.parseDouble(args[1]), Double.parseDouble(args[2]) } }
				: new double[][] { { -122.26193, 37.53195 } };

		
		start = System.nanoTime();
		int [] nodes = snap(geometryReader, theGlobalMap, rtrees, sampleQuery);
		stop = System.nanoTime();
		milliseconds = (stop - start) / 1E06;
		System.out.println("Snap takes " + milliseconds + " ms.\n");

		// A point that could not be snapped comes back as 0 and is printed like any other node id.
		for(int node : nodes)
		{
			System.out.println(node);
			double[] point = geometryReader.readGeometry(node).getPoint();
			System.out.println(Arrays.toString(point));
		}
	}

	/**
	 * Returns null for a null list. Each child tree gets its list index as id, which snap later
	 * passes to rtrees.get, so the list must not be reordered between the two calls.
	 */
	protected static RTree buildGlobalRTree(List<RTree> rtrees) {
		RTree theRTree = null;
		if (rtrees == null) {
			return null;
		}
		theRTree = new RTree(2, 8, 2);
		Object[] ids = new Object[rtrees.size()];
		double[][][] mbhs = new double[rtrees.size()][][];
		for (int i = 0; i < rtrees.size(); i++) {
			ids[i] = i;
			double[][] rtreeMBH = rtrees.get(i).getMBH();
			// Child bounds are copied in the [[minX, maxX], [minY, maxY]] layout that packTree
			// takes here.
			mbhs[i] = new double[][] { { rtreeMBH[0][0], rtreeMBH[0][1] },
					{ rtreeMBH[1][0], rtreeMBH[1][1] } };
			double[] theMBR = new double[] { rtreeMBH[0][0], rtreeMBH[1][0], rtreeMBH[0][1], rtreeMBH[1][1] };
			double[] theCorners = { theMBR[0], theMBR[1], theMBR[0], theMBR[3], theMBR[2], theMBR[3], theMBR[2],
					theMBR[1] };
		}
		// If packing fails the trace is printed and the tree is still returned.
		try {
			theRTree.packTree(mbhs, ids);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return theRTree;
	}

	/**
	 * Reads every node geometry in three passes: one for the overall bounds, one to group, one to
	 * pack. Any exception in those passes is rethrown as a RuntimeException. Empty cells and cells
	 * whose packing fails add no tree, so list positions do not match cell numbers. An empty id
	 * map leaves every group empty and returns an empty list.
	 */
	protected static List<RTree> buildSmallRTreeList(InternalExternalIdMap nodeIDMap, GeometryReader geometryReader,
			int numberOfRows, int numberOfCols) {
		int numberOfNodes = nodeIDMap.size();

		logger.debug("numberOfNodes = " + numberOfNodes);

		List<RTree> rtrees = new ArrayList<>();
		try {
			// read the mbr that covers the nodes
			double[] theMBR = new double[] { 180, 90, -180, -90 };

			long startTime = System.nanoTime();
			Iterator<InternalExternalIdMap.Entry> iter = nodeIDMap.entries();
			while (iter.hasNext()) {
				InternalExternalIdMap.Entry entry = iter.next();
				int nodeID = entry.getInternalId();
				double[] mbr = geometryReader.readGeometry(nodeID).getMBR();

				// Compare first and third values for x
				theMBR[0] = mbr[0] < theMBR[0] ? mbr[0] : theMBR[0];
				theMBR[2] = mbr[2] > theMBR[2] ? mbr[2] : theMBR[2];

				// Compare second and fourth values for y
				theMBR[1] = mbr[1] < theMBR[1] ? mbr[1] : theMBR[1];
				theMBR[3] = mbr[3] > theMBR[3] ? mbr[3] : theMBR[3];
			}
			long stopTime = System.nanoTime();
			double milliseconds = (stopTime - startTime) / 1E06;
			logger.debug("Time to read the global mbr: " + milliseconds + " ms");
			logger.debug("theMBR: " + Arrays.toString(theMBR));
			double[] theCorners = { theMBR[0], theMBR[1], theMBR[0], theMBR[3], theMBR[2], theMBR[3], theMBR[2],
					theMBR[1] };
			logger.debug(Arrays.toString(theCorners));

			// split the mbr
			double[][][] cells = splitMBR(theMBR, numberOfRows, numberOfCols);

			// group the nodes by cell
			ArrayList<Integer>[] group = new ArrayList[numberOfRows * numberOfCols];

			for (int i = 0; i < numberOfRows * numberOfCols; i++) {
				group[i] = new ArrayList<Integer>();
			}
			startTime = System.nanoTime();
			iter = nodeIDMap.entries();
			while (iter.hasNext()) {
				InternalExternalIdMap.Entry entry = iter.next();
				int nodeID = entry.getInternalId();
				double[] mbr = geometryReader.readGeometry(nodeID).getMBR();
				// Each node goes to exactly one group, chosen from the lower-left corner of its
				// own box.
				int r = getGroup(cells, mbr);
				group[r].add(nodeID);
			}
			stopTime = System.nanoTime();
			milliseconds = (stopTime - startTime) / 1E06;
			logger.debug("Time to group: " + milliseconds + " ms");
			int sum = 0;
			int r = 0;
			// Since each node is added once, sum should equal numberOfNodes.
			for (ArrayList<Integer> l : group) {
				sum += l.size();
				r++;
			}
			logger.debug("total size = " + sum);
			// rebuild rtrees for each group
			startTime = System.nanoTime();
			for (List<Integer> po : group) {
				if (po.size() == 0)
					continue;
				Object[] ids = new Object[po.size()];
				double[][][] mbhs = new double[po.size()][][];
				int idx = 0;
				for (Integer nodeID : po) {
					double[] mbr = geometryReader.readGeometry(nodeID).getMBR();
					ids[idx] = nodeID;
					// Converts the flat {minX, minY, maxX, maxY} box into the per-dimension layout
					// packTree takes.
					mbhs[idx] = new double[][] { { mbr[0], mbr[2] }, { mbr[1], mbr[3] } };
					idx++;
				}
				try {
					RTree rtree = new RTree(2, 8, 2);
					rtree.packTree(mbhs, ids);
					rtrees.add(rtree);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			logger.debug("rtrees.size() = " + rtrees.size());
			stopTime = System.nanoTime();
			milliseconds = (stopTime - startTime) / 1E06;
			logger.debug("create sub RTree list using " + milliseconds + " ms");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return rtrees;
	}

	/**
	 * Cells are numbered column by column as i * numberOfRows + j. Example: a 10 by 10 grid over x
	 * 0..10 and y 0..5 gives dx 1 and dy 0.5, so cell 23 is column 2, row 3, spanning x 2..3 and y
	 * 1.5..2.0.
	 */
	private static double[][][] splitMBR(double[] mbr, int numberOfRows, int numberOfCols) {
		double[][][] cells = new double[numberOfRows * numberOfCols][2][2];
		double minX = mbr[0];
		double minY = mbr[1];
		double maxX = mbr[2];
		double maxY = mbr[3];
		double dx = (maxX - minX) / numberOfCols;
		double dy = (maxY - minY) / numberOfRows;
		logger.debug("dx, dy = " + dx + ", " + dy);
		for (int i = 0; i < numberOfCols; i++) {
			for (int j = 0; j < numberOfRows; j++) {
				cells[i * numberOfRows + j] = new double[][] { { minX + i * dx, minX + (i + 1) * dx },
						{ minY + j * dy, minY + (j + 1) * dy } };
			}
		}
		for (int r = 0; r < cells.length; r++) {
			double[] theMBR = new double[] { cells[r][0][0], cells[r][1][0], cells[r][0][1], cells[r][1][1] };
			double[] theCorners = { theMBR[0], theMBR[1], theMBR[0], theMBR[3], theMBR[2], theMBR[3], theMBR[2],
					theMBR[1] };
		}
		return cells;
	}

	/**
	 * Scans cells in index order and returns the first whose upper x and y are not below the
	 * node's lower corner. Column by column ordering makes that the cell holding the corner. With
	 * the grid above, a corner at (2.4, 1.7) fails all of columns 0 and 1, then cells 20 to 22,
	 * and stops at 23. A null box, or a corner beyond every cell, gives 0.
	 */
	private static int getGroup(double[][][] cells, double[] mbr) {

		if (mbr == null)
			return 0;
		double minX = mbr[0];
		double minY = mbr[1];
		int res = 0;
		for (int i = 0; i < cells.length; i++) {
			if (minX <= cells[i][0][1] && minY <= cells[i][1][1]) {
				res = i;
				break;
			}
		}
		return res;

	}

	/**
	 * Prints consecutive values as pairs, so {a, b, c, d} appears as [[[a, b], [c, d]]],; an
	 * odd-length array indexes past its end.
	 */
	private static void printMBR(double[] mbr) {
		String comma = "";
		System.out.print("[[");
		for (int i = 0; i < mbr.length; i = i + 2) {
			System.out.print(comma);
			System.out.print("[");
			System.out.print(mbr[i] + ", " + mbr[i + 1]);
			System.out.print("]");
			comma = ", ";
		}
		System.out.print("]],");
		System.out.println();
	}

	// convert a click point into a mbh
	private static double[][] getMBH(double[] startPoint, double expansion) {
		// The box is centred on the point, with width and height growing linearly with expansion;
		// at 0.5 it is about 0.00573 wide and 0.00444 tall.
		double dy = expansion / 10 * 0.0888888888888889;
		double dx = expansion / 10 * 0.1146341463414634;
		double mid_x = startPoint[0];
		double mid_y = startPoint[1];
		
		double startX = mid_x - dx / 2;
		double endX = mid_x + dx / 2;
		double startY = mid_y - dy / 2;
		double endY = mid_y + dy / 2;
		
		return new double[][] { { startX, endX }, { startY, endY } };

	}

	/**
	 * Runs at most 15 searches, doubling expansion from 0.5 up to 8192, and stops after the first
	 * search that reports a hit. res is cleared before each search, so only the last search's
	 * results are returned. A search that throws prints its trace and the loop moves on to a
	 * larger box.
	 */
	private static ArrayList<Object> snapMBHToRTree(RTree theRTree, double[] startPoint) {

		ArrayList<Object> res = new ArrayList<Object>();
		boolean found = false;
		int count = 15;
		double expansion = 0.5;
		while (!found && count > 0) {
			double[][] mbh = getMBH(startPoint, expansion);
			logger.debug("expanded " + expansion + " km MBH\n");
			try {
				res.clear();
				found = theRTree.search(mbh, res);
			} catch (Exception e) {
				e.printStackTrace();
			}

			logger.debug("res.size() = " + res.size());
			count--;
			expansion *= 2;
		}

		return res;
	}

	/**
	 * Returns 0 when the growing search finds nothing. Candidate ids are cast back to int because
	 * they were stored as Integer node ids.
	 */
	private static int snapHelper(GeometryReader geometryReader, RTree theRTree, double[] startPoint) throws NetworkAccessException {
		double start = System.nanoTime();
		double end = System.nanoTime();
		double milliseconds;
		int success = 0;
		logger.debug("Snapping Point(" + startPoint[0] + ", " + startPoint[1] + ").\n");
		ArrayList<Object> res = new ArrayList();
		start = System.nanoTime();
		res = snapMBHToRTree(theRTree, startPoint);
		end = System.nanoTime();
		milliseconds = (end - start) / 1E06;
		logger.debug("Snapping mbh until found result: " + milliseconds + "  ms.\n");
		
		if (res.size() < 1) {
			logger.warn("Point cannot be snapped to the R Tree.\n");
		} else {
			logger.debug("res.size() = " + res.size());

			int closestNode = 0;
			double currMin = Double.MAX_VALUE;
			double dist = 0;

			start = System.nanoTime();

			for(int i = 0; i < res.size(); i++)
			{
				int nodeID = (int) res.get(i);
				double[] coords = geometryReader.readGeometry(nodeID).getPoint();
				dist = estimateDistance(coords, startPoint);
				// Using <= means a later candidate at an equal distance replaces the earlier one.
				if (dist <= currMin) {
					closestNode = nodeID;
					currMin = dist;
				}
			}

			end = System.nanoTime();
			milliseconds = (end - start) / 1E06;
			logger.debug("Find nearest node: " + milliseconds + "  ms.\n");
			logger.debug("the nearest node: " + closestNode);
			success = closestNode;
		}
		
		return success;
	}
	
	/**
	 * Plain Euclidean distance on the first two coordinates in their own units; (0, 0) and (3, 4)
	 * give 5.
	 */
	private static double estimateDistance(double[] coord1, double[] coord2) {
		double distance = 0;
		double sum = 0;

		for (int i = 0; i < 2; i++) {
			sum += (coord1[i] - coord2[i]) * (coord1[i] - coord2[i]);
		}
		distance = Math.sqrt(sum);
		return distance;

	}
	/**
	 * Each query yields one node id, left at 0 when the top-level search finds no sub-tree. The
	 * sub-tree is the first hit the top-level search returns, taken without comparing distances,
	 * and its id indexes the list built by buildSmallRTreeList.
	 */
	protected static int[] snap(GeometryReader geometryReader, RTree theGlobalMap, List<RTree> rtrees,
			double[][] sampleQuery) throws NetworkAccessException {
		double start = System.nanoTime();
		double end = System.nanoTime();
		double milliseconds;
		int[] success = new int[sampleQuery.length];

		for (int j = 0; j < sampleQuery.length; j++) {

			success[j] = 0;
			logger.debug("Snapping Point(" + sampleQuery[j][0] + ", " + sampleQuery[j][1] + ").\n");
			ArrayList<Object> res = new ArrayList();
			start = System.nanoTime();
			res = snapMBHToRTree(theGlobalMap, sampleQuery[j]);
			end = System.nanoTime();
			milliseconds = (end - start) / 1E06;
			logger.debug("Snapping mbh until found result: " + milliseconds + "  ms.\n");

			if (res.size() < 1) {
				logger.warn("Point cannot be snapped to the R Tree.\n");
			} else {
				logger.debug("res.size() = " + res.size());
				start = System.nanoTime();
				int closestRTree = 0;
				closestRTree = (int) res.get(0);
				logger.debug("Snapped to subtree " + closestRTree);

				end = System.nanoTime();
				milliseconds = (end - start) / 1E06;
				logger.debug("Find sub rtree takes: " + milliseconds + "  ms.\n");

				// The query point is searched again from scratch inside the chosen sub-tree,
				// starting from the smallest box.
				success[j] = snapHelper(geometryReader, rtrees.get(closestRTree), sampleQuery[j]);
			}
		}
		return success;
	}
}
