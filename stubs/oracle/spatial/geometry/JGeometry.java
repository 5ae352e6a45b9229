/* Stand-in for the vendor's oracle.spatial.geometry.JGeometry: a geometry value in the SDO layout
   (type, dimension, SRID, point, element info, flat ordinates), written for this project. */
package oracle.spatial.geometry;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Arrays;
import java.util.Set;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.algorithm.hull.ConcaveHull;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.triangulate.DelaunayTriangulationBuilder;

/**
 * A geometry held as in an SDO_GEOMETRY value: a simple type digit (1 point, 2 line, 3 polygon,
 * 4 collection, 5 multipoint, 6 multiline, 7 multipolygon), a dimension (2 or 3), an SRID, an
 * optional point (x, y[, z]) and element-info triples (offset, etype, interpretation) over flat
 * interleaved ordinates. Arcs are read as straight segments.
 */
public class JGeometry {

    public static final int GTYPE_POINT = 1;
    public static final int GTYPE_CURVE = 2;
    public static final int GTYPE_POLYGON = 3;
    public static final int GTYPE_COLLECTION = 4;
    public static final int GTYPE_MULTIPOINT = 5;
    public static final int GTYPE_MULTICURVE = 6;
    public static final int GTYPE_MULTIPOLYGON = 7;

    private static final Set<Integer> GEODETIC_SRIDS = Set.of(4326, 8307, 4269, 8265, 4283, 8311);

    final int type;
    final int dim;
    final int srid;
    /** x, y[, z] of a point held outside the ordinates, else null. */
    final double[] point;
    final int[] elemInfo;
    final double[] ordinates;

    JGeometry(int type, int dim, int srid, double[] point, int[] elemInfo, double[] ordinates) {
        this.type = type;
        this.dim = dim;
        this.srid = srid;
        this.point = point;
        this.elemInfo = elemInfo;
        this.ordinates = ordinates;
    }

    /** A 2-D point. */
    public JGeometry(double x, double y, int srid) {
        this(GTYPE_POINT, 2, srid, new double[] {x, y}, null, null);
    }

    /** An axis-aligned rectangle (polygon stored by its two corners, interpretation 3). */
    public JGeometry(double minX, double minY, double maxX, double maxY, int srid) {
        this(GTYPE_POLYGON, 2, srid, null, new int[] {1, 1003, 3}, new double[] {minX, minY, maxX, maxY});
    }

    public static JGeometry createPoint(double[] coords, int dim, int srid) {
        return new JGeometry(GTYPE_POINT, dim, srid, Arrays.copyOf(coords, dim), null, null);
    }

    /** A line string over flat ordinates x1, y1, x2, y2, ... */
    public static JGeometry createLinearLineString(double[] ords, int dim, int srid) {
        return new JGeometry(GTYPE_CURVE, dim, srid, null, new int[] {1, 2, 1}, ords.clone());
    }

    /** A polygon with one exterior ring, vertex order kept; the ring is closed if it is not. */
    public static JGeometry createLinearPolygon(double[] ords, int dim, int srid) {
        double[] ring = ords;
        int n = ords.length;
        boolean closed = n >= 2 * dim;
        for (int d = 0; closed && d < dim; d++) {
            closed = ords[d] == ords[n - dim + d];
        }
        if (!closed && n >= dim) {
            ring = Arrays.copyOf(ords, n + dim);
            System.arraycopy(ords, 0, ring, n, dim);
        } else {
            ring = ords.clone();
        }
        return new JGeometry(GTYPE_POLYGON, dim, srid, null, new int[] {1, 1003, 1}, ring);
    }

    /** A multipoint (type 5, even for one point); each element of pts is a double[] of dim values. */
    public static JGeometry createMultiPoint(Object[] pts, int dim, int srid) {
        double[] ords = new double[pts.length * dim];
        for (int i = 0; i < pts.length; i++) {
            System.arraycopy((double[]) pts[i], 0, ords, i * dim, dim);
        }
        return new JGeometry(GTYPE_MULTIPOINT, dim, srid, null, new int[] {1, 1, pts.length}, ords);
    }

    /**
     * Reads an SDO_GEOMETRY value: getAttributes() gives gtype (4 digits, e.g. 2001), SRID, point
     * (x, y, z), element info and ordinates. Arrays may come as primitive arrays, Number arrays,
     * java.sql.Array or (the point) java.sql.Struct. Returns null for a null value.
     */
    public static JGeometry loadJS(Struct st) throws SQLException {
        if (st == null) {
            return null;
        }
        Object[] a = st.getAttributes();
        int gtype = ((Number) a[0]).intValue();
        int srid = a[1] == null ? 0 : ((Number) a[1]).intValue();
        double[] pt = toDoubles(a[2]);
        double[] ei = toDoubles(a[3]);
        double[] ords = toDoubles(a[4]);
        int dim = gtype / 1000;
        int type = gtype % 100;
        if (dim < 2) {
            dim = 2;
        }
        double[] point = null;
        if (pt != null && pt.length >= 2 && !Double.isNaN(pt[0]) && !Double.isNaN(pt[1])) {
            point = Arrays.copyOf(pt, dim);
        }
        int[] elemInfo = null;
        if (ei != null) {
            elemInfo = new int[ei.length];
            for (int i = 0; i < ei.length; i++) {
                elemInfo[i] = (int) ei[i];
            }
        }
        return new JGeometry(type, dim, srid, point, elemInfo, ords);
    }

    /**
     * Turns the geometry into a bind value for an SDO_GEOMETRY parameter: a serializable Struct
     * (see SdoGeometryStruct). The connection is not needed for that value.
     */
    public static Struct storeJS(JGeometry geom, Connection conn) throws SQLException {
        if (geom == null) {
            return null;
        }
        double[] pt = null;
        if (geom.point != null) {
            pt = new double[] {geom.point[0], geom.point[1], geom.dim > 2 ? geom.point[2] : Double.NaN};
        }
        return new SdoGeometryStruct(geom.dim * 1000 + geom.type, geom.srid == 0 ? null : geom.srid, pt,
                geom.elemInfo == null ? null : geom.elemInfo.clone(),
                geom.ordinates == null ? null : geom.ordinates.clone());
    }

    public int getType() {
        return type;
    }

    public int getDimensions() {
        return dim;
    }

    public int getSRID() {
        return srid;
    }

    /** x, y[, z] (length = dimension) of a point geometry, wherever it is held; null otherwise. */
    public double[] getPoint() {
        if (type != GTYPE_POINT) {
            return null;
        }
        if (point != null) {
            return point.clone();
        }
        if (ordinates != null && ordinates.length >= dim) {
            return Arrays.copyOf(ordinates, dim);
        }
        return null;
    }

    /** The flat ordinates (not a copy); null for a point held outside them. */
    public double[] getOrdinatesArray() {
        return ordinates;
    }

    /** {minX, minY, maxX, maxY}; a point gives {x, y, x, y}. */
    public double[] getMBR() {
        double[] mbr = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        if (point != null) {
            extend(mbr, point[0], point[1]);
        }
        if (ordinates != null) {
            for (int i = 0; i + 1 < ordinates.length; i += dim) {
                extend(mbr, ordinates[i], ordinates[i + 1]);
            }
        }
        return mbr;
    }

    private static void extend(double[] mbr, double x, double y) {
        mbr[0] = Math.min(mbr[0], x);
        mbr[1] = Math.min(mbr[1], y);
        mbr[2] = Math.max(mbr[2], x);
        mbr[3] = Math.max(mbr[3], y);
    }

    /** Number of stored vertices (a rectangle counts its two corners). */
    public int getNumPoints() {
        if (ordinates == null) {
            return point != null ? 1 : 0;
        }
        return ordinates.length / dim;
    }

    /**
     * The geometry's elements as separate geometries (a polygon keeps its holes; a multipoint
     * element gives one point per vertex).
     */
    public JGeometry[] getElements() {
        if (ordinates == null || elemInfo == null) {
            return point != null ? new JGeometry[] {this} : new JGeometry[0];
        }
        java.util.List<JGeometry> out = new java.util.ArrayList<>();
        for (int i = 0; i < elemInfo.length; i += 3) {
            int etype = elemInfo[i + 1];
            int start = elemInfo[i] - 1;
            if (etype == 1) {
                int end = elementEnd(i);
                for (int p = start; p + dim <= end; p += dim) {
                    out.add(createPoint(Arrays.copyOfRange(ordinates, p, p + dim), dim, srid));
                }
            } else if (etype == 2) {
                out.add(new JGeometry(GTYPE_CURVE, dim, srid, null, new int[] {1, 2, elemInfo[i + 2]},
                        Arrays.copyOfRange(ordinates, start, elementEnd(i))));
            } else if (etype == 1003) {
                // exterior ring and the interior rings that follow it
                int j = i + 3;
                while (j < elemInfo.length && elemInfo[j + 1] == 2003) {
                    j += 3;
                }
                int end = j < elemInfo.length ? elemInfo[j] - 1 : ordinates.length;
                int[] ei = Arrays.copyOfRange(elemInfo, i, j);
                for (int k = 0; k < ei.length; k += 3) {
                    ei[k] -= start;
                }
                out.add(new JGeometry(GTYPE_POLYGON, dim, srid, null, ei, Arrays.copyOfRange(ordinates, start, end)));
                i = j - 3;
            }
        }
        return out.toArray(new JGeometry[0]);
    }

    /** End (exclusive, 0-based) in the ordinates of the element whose triple starts at i. */
    int elementEnd(int i) {
        return i + 3 < elemInfo.length ? elemInfo[i + 3] - 1 : ordinates.length;
    }

    public boolean isPoint() {
        return type == GTYPE_POINT;
    }

    /** True for a polygon stored as an optimized rectangle (two corners). */
    public boolean isRectangle() {
        return type == GTYPE_POLYGON && elemInfo != null && elemInfo.length == 3
                && elemInfo[1] == 1003 && elemInfo[2] == 3;
    }

    /** True for longitude/latitude SRIDs such as 8307 or 4326. */
    public boolean isGeodetic() {
        return GEODETIC_SRIDS.contains(srid);
    }

    /**
     * Length of the lines or perimeter of the polygons: metres (haversine) for geodetic SRIDs,
     * coordinate units otherwise. The tolerance is not needed here.
     */
    public double length(double tolerance) {
        Geometry g = JGeometryJts.toJts(this);
        double total = 0;
        for (int i = 0; i < g.getNumGeometries(); i++) {
            Geometry part = g.getGeometryN(i);
            if (part instanceof Polygon) {
                Polygon p = (Polygon) part;
                total += lineLength(p.getExteriorRing().getCoordinates());
                for (int h = 0; h < p.getNumInteriorRing(); h++) {
                    total += lineLength(p.getInteriorRingN(h).getCoordinates());
                }
            } else if (part.getDimension() == 1) {
                total += lineLength(part.getCoordinates());
            }
        }
        return total;
    }

    private double lineLength(org.locationtech.jts.geom.Coordinate[] cs) {
        double sum = 0;
        for (int i = 1; i < cs.length; i++) {
            sum += isGeodetic() ? JGeometryJts.haversine(cs[i - 1].x, cs[i - 1].y, cs[i].x, cs[i].y) : cs[i - 1].distance(cs[i]);
        }
        return sum;
    }

    /**
     * Concave hull of the geometry's vertices (JTS ConcaveHull by maximum edge length). The
     * maximum edge length is digFactor times the median Delaunay edge length of the points, so
     * the result does not depend on scale or density: 0 digs deepest, a larger factor gives a
     * smoother hull. Returns a polygon with a closed, counter-clockwise ring, or a point/line for
     * degenerate input.
     */
    public JGeometry concaveHullDig(double digFactor) {
        Geometry g = JGeometryJts.toJts(this);
        DelaunayTriangulationBuilder builder = new DelaunayTriangulationBuilder();
        builder.setSites(g);
        Geometry edges = builder.getEdges(g.getFactory());
        Geometry hull;
        if (edges.getNumGeometries() == 0) {
            hull = g.convexHull();
        } else {
            double[] lengths = new double[edges.getNumGeometries()];
            for (int i = 0; i < lengths.length; i++) {
                lengths[i] = edges.getGeometryN(i).getLength();
            }
            Arrays.sort(lengths);
            hull = ConcaveHull.concaveHullByLength(g, Math.max(0, digFactor) * lengths[lengths.length / 2]);
        }
        if (hull instanceof Polygon && !Orientation.isCCW(((Polygon) hull).getExteriorRing().getCoordinateSequence())) {
            GeometryFactory f = hull.getFactory();
            LinearRing shell = f.createLinearRing(((Polygon) hull).getExteriorRing().reverse().getCoordinateSequence());
            hull = f.createPolygon(shell);
        }
        return JGeometryJts.fromJts(hull, dim, srid);
    }

    /** The geometry as a GeoJSON geometry object (same writer as JGeomToGeoJson.asGeometry). */
    public String toGeoJson() {
        return JGeomToGeoJson.asGeometry(this);
    }

    /** Debug text with every attribute. */
    public String toStringFull() {
        return "JGeometry (gtype=" + (dim * 1000 + type) + ", srid=" + srid
                + ", point=" + Arrays.toString(point) + ", elemInfo=" + Arrays.toString(elemInfo)
                + ", ordinates=" + Arrays.toString(ordinates) + ")";
    }

    /** Flattens a numeric array value (primitive or Number array, java.sql.Array, Struct). */
    private static double[] toDoubles(Object o) throws SQLException {
        if (o == null) {
            return null;
        }
        if (o instanceof double[]) {
            return (double[]) o;
        }
        if (o instanceof int[]) {
            return Arrays.stream((int[]) o).asDoubleStream().toArray();
        }
        if (o instanceof java.sql.Array) {
            return toDoubles(((java.sql.Array) o).getArray());
        }
        if (o instanceof Struct) {
            return toDoubles(((Struct) o).getAttributes());
        }
        Object[] arr = (Object[]) o;
        double[] d = new double[arr.length];
        for (int i = 0; i < arr.length; i++) {
            d[i] = arr[i] == null ? Double.NaN : ((Number) arr[i]).doubleValue();
        }
        return d;
    }
}
