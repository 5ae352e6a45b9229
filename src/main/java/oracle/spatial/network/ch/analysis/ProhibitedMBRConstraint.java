/*
 * Prohibits every node whose point geometry lies inside, or on the edge of, any of a set of
 * rectangles. Each check reads the node's geometry through the reader and compares its first two
 * coordinates against each rectangle. Search steps test the candidate next node, and the path
 * methods test node positions 0 through depth inclusive. A node whose geometry cannot be read is
 * treated as allowed.
 */
package oracle.spatial.network.ch.analysis;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.ch.io.GeometryReader;
import oracle.spatial.network.ch.model.MBR;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.util.IntRange;

public class ProhibitedMBRConstraint implements Constraint {
    private MBR[] mbrs;
    private GeometryReader nodeGeomReader;

    /**
     * Constructor.
     * @param mbr An MBR of interest. Nodes inside this MBR are prohibited.
     * @param nodeGeomReader The node geometry reader.
     */
    public ProhibitedMBRConstraint(MBR mbr, GeometryReader nodeGeomReader) {
        this.mbrs = new MBR[1];
        this.mbrs[0] = mbr;
        this.nodeGeomReader = nodeGeomReader;
    }

    /**
     * Constructor.
     * @param mbrs Array of MBRs of interest. Nodes inside any of these MBRs
     * are prohibited.
     * @param nodeGeomReader The node geometry reader.
     */
    public ProhibitedMBRConstraint(MBR[] mbrs, GeometryReader nodeGeomReader) {
        // The caller's array is kept as is, not copied; an empty array prohibits nothing.
        this.mbrs = mbrs;
        this.nodeGeomReader = nodeGeomReader;
    }

    private static boolean isPointOutsideMBR(double[] point, MBR mbr) {
        // Comparisons are strict, so a point exactly on an MBR edge counts as inside and is
        // prohibited.
        return point[0] < mbr.getMinX() || point[1] < mbr.getMinY() ||
            point[0] > mbr.getMaxX() || point[1] > mbr.getMaxY();
    }

    private boolean isNodeValid(int nodeId) {
        JGeometry geom = null;
        try {
            geom = nodeGeomReader.readGeometry(nodeId);
        } catch (Throwable t) {
            return true;
        }
        double[] point = geom.getPoint();

        for (int i = 0; i < mbrs.length; i++) {
            if (!isPointOutsideMBR(point, mbrs[i])) {
                return false;
            }
        }    

        return true;        
    }

    @Override
    public boolean isNextNodeSatisfied(SearchContext context) {
        return isNodeValid(context.getNextNodeId());
    }

    @Override
    public boolean isCurrNodeRevisitable(SearchContext context) {
        return false;
    }

    public boolean isValid(Path path) {
        if (path == null)
        {
            return true;
        }

        int sz = path.getDepth();

        // The bound is inclusive because the path's nodes are indexed 0 through depth.
        for (int i = 0; i <= sz; i++)
        {
            if (!isNodeValid(path.getNodeId(i)))
            {
                return false;
            }
        }
        return true;
    }
    
    public IntRange[] getInvalidPathSegments(Path path) {
        if (path == null)
        {
            return null;
        }
        List<IntRange> ir = new ArrayList<IntRange>();
        int sz = path.getDepth();
        int start = -1;
        int end = -1;
        for (int i = 0; i <= sz; i++)
        {
            if (!isNodeValid(path.getNodeId(i)))
            {
                if (start == -1)
                    start = i;
                end = i;
            }
            else
            {
                if (start != -1)
                    ir.add(new IntRange(start, end));
                start = -1;
            }
        }
        if (start != -1)
            ir.add(new IntRange(start, end));
        return ir.toArray(new IntRange[0]);
    }
    
    public boolean isStartRestricted(int i, Path path)
    {
        return !isNodeValid(path.getNodeId(i));
    }

    public boolean isEndRestricted(int i, Path path)
    {
        // Start and end checks test the same node i, since the restriction belongs to the node
        // rather than to a link.
        return !isNodeValid(path.getNodeId(i));
    }
}
