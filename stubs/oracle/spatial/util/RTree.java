/* Stand-in for the vendor's oracle.spatial.util.RTree: a bulk-loaded 2-D box index handing on
 * to the JTS STRtree, written for this project. */
package oracle.spatial.util;

import java.util.List;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.strtree.STRtree;

/**
 * Boxes are given per dimension: {{minX, maxX}, {minY, maxY}}. Only the first two dimensions
 * are indexed.
 */
public class RTree {

    private final int nodeCapacity;
    private STRtree tree;
    private Envelope bounds = new Envelope();

    /**
     * @param minEntries minimum fan-out (unused by the STR packing)
     * @param maxEntries maximum fan-out, used as the STRtree node capacity
     * @param dimensions number of dimensions (2 is indexed)
     */
    public RTree(int minEntries, int maxEntries, int dimensions) {
        this.nodeCapacity = Math.max(2, maxEntries);
        this.tree = new STRtree(nodeCapacity);
    }

    /** Bulk loads the boxes with their ids, replacing any earlier content. Null boxes are skipped. */
    public void packTree(double[][][] mbhs, Object[] ids) {
        STRtree newTree = new STRtree(nodeCapacity);
        Envelope newBounds = new Envelope();
        for (int i = 0; i < mbhs.length; i++) {
            if (mbhs[i] == null) {
                continue;
            }
            Envelope env = toEnvelope(mbhs[i]);
            newTree.insert(env, ids[i]);
            newBounds.expandToInclude(env);
        }
        newTree.build();
        tree = newTree;
        bounds = newBounds;
    }

    /** Adds to out the ids whose boxes intersect mbh; returns true if any was found. */
    @SuppressWarnings("unchecked")
    public <T> boolean search(double[][] mbh, List<T> out) {
        List<?> hits = tree.query(toEnvelope(mbh));
        for (Object id : hits) {
            out.add((T) id);
        }
        return !hits.isEmpty();
    }

    /** The bounds of all indexed boxes as {{minX, maxX}, {minY, maxY}}, or null when empty. */
    public double[][] getMBH() {
        if (bounds.isNull()) {
            return null;
        }
        return new double[][] { { bounds.getMinX(), bounds.getMaxX() },
                { bounds.getMinY(), bounds.getMaxY() } };
    }

    private static Envelope toEnvelope(double[][] mbh) {
        return new Envelope(mbh[0][0], mbh[0][1], mbh[1][0], mbh[1][1]);
    }
}
