/*
 * Constraint that accepts a node only when its point geometry lies inside at least one of the
 * given rectangles, edges included. Node points are read through the geometry reader on every
 * check, and a node whose geometry cannot be read is accepted. Path checks look at every node from
 * index 0 through the path depth. The start and end restriction queries always answer false.
 */
package oracle.spatial.network.ch.analysis;

import java.util.ArrayList;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.ch.io.GeometryReader;
import oracle.spatial.network.ch.model.MBR;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.util.IntRange;

public class PermittedMBRConstraint implements Constraint {
  private MBR[]      mbrs;
  private GeometryReader nodeGeomReader;

  public PermittedMBRConstraint(MBR[] mbrs, GeometryReader nodeGeomReader) {
    this.mbrs = mbrs;
    this.nodeGeomReader = nodeGeomReader;
  }

  private static boolean isPointInsideMBR(double[] p, MBR mbr) {
    return p[0] >= mbr.getMinX() && p[1] >= mbr.getMinY() &&
           p[0] <= mbr.getMaxX() && p[1] <= mbr.getMaxY();
  }

  private boolean isNodeValid(int nodeId) {
    JGeometry nodeGeom = null;
    try {
      // the nodeGeomReader should always return point geometry.
      // There is no point object yet, so we read the point geometry as JGeometry
      nodeGeom = nodeGeomReader.readGeometry(nodeId);
    } catch (Throwable e){
      // Any exception or error from the reader makes the node count as permitted rather than
      // stopping the search.
      return true;
    }

    double[] p = nodeGeom.getPoint();
    for (int i = 0; i < mbrs.length; i++) {
      if (isPointInsideMBR(p, mbrs[i])) return true;
    }
    return false;
  }

  public boolean isNextNodeSatisfied(SearchContext searchContext) {
    return isNodeValid(searchContext.getNextNodeId());
  }

  public boolean isCurrNodeRevisitable(SearchContext searchContext) {
    return false;
  }

  public boolean isValid(Path path) {
    if (path == null) return true;
    int depth = path.getDepth();
    for (int i = 0; i <= depth; i++) {
      int nodeId = path.getNodeId(i);
      if (!isNodeValid(nodeId)) return false;
    }
    return true;
  }

  public IntRange[] getInvalidPathSegments(Path path) {
    if (path == null) return null;
    ArrayList<IntRange> ranges = new ArrayList<IntRange>();
    int start = -1;
    int end = -1;
    int depth = path.getDepth();
    // Runs of consecutive invalid nodes are recorded as (first index, last index). With the nodes
    // at indices 1 and 2 outside every rectangle in a depth-4 path, the result is one range (1,
    // 2).
    for (int i = 0; i <= depth; i++) {
      int nodeId = path.getNodeId(i);
      if (!isNodeValid(nodeId)) {
        if (start == -1) start = i;
        end = i;
      } else {
        if (start != -1) {
          ranges.add(new IntRange(start, end));
        }
        start = -1;
      }
    }
    if (start != -1) {
      ranges.add(new IntRange(start, end));
    }
    return ranges.toArray(new IntRange[0]);
  }

  public boolean isStartRestricted(int pos, Path path){
    return false;
  }

  public boolean isEndRestricted(int pos, Path path){
    return false;
  }

}
