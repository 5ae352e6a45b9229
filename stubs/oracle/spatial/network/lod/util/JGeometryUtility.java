/* Stand-in for the vendor's oracle.spatial.network.lod.util.JGeometryUtility: static geometry helpers
   (fixed-point coordinate encoding, polyline compression, line walking, simplification, sampling and
   concave hulls via JTS, coverage queries), written for this project. */
package oracle.spatial.network.lod.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.algorithm.hull.ConcaveHull;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier;
import org.locationtech.jts.simplify.TopologyPreservingSimplifier;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.ds.DataSourceException;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.util.ByteArrayList;

public final class JGeometryUtility {

    /** Fixed-point scale of the integer encoding: degrees x 1e7 (about 1 cm), 2 ints per vertex. */
    private static final double SCALE = 1e7;

    /** Mean earth radius in metres, for geodetic lengths and the metre-to-degree conversion. */
    private static final double EARTH_RADIUS = 6371000.0;

    private static final double METRES_PER_DEGREE = Math.PI * EARTH_RADIUS / 180.0;

    private static final GeometryFactory FACTORY = new GeometryFactory();

    private JGeometryUtility() {
    }

    // ---------------------------------------------------------------- integer encoding

    /** Encodes one point as {x, y} in fixed point; only the first two ordinates are kept. */
    public static int[] encodePoint(double x, double y) {
        return new int[] { toFixed(x), toFixed(y) };
    }

    /** Encodes 2-D ordinates (x1, y1, x2, y2, ...) as 2 ints per vertex; null gives an empty array. */
    public static int[] encodePoints(double[] ordinates) {
        if (ordinates == null) {
            return new int[0];
        }
        int[] encoded = new int[ordinates.length];
        for (int i = 0; i < ordinates.length; i++) {
            encoded[i] = toFixed(ordinates[i]);
        }
        return encoded;
    }

    public static double[] decodePoint(int[] encoded) {
        return decodePoints(encoded);
    }

    public static double[] decodePoints(int[] encoded) {
        double[] ordinates = new double[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            ordinates[i] = encoded[i] / SCALE;
        }
        return ordinates;
    }

    private static int toFixed(double v) {
        // Out-of-range values (e.g. projected metres) fail loudly instead of wrapping around.
        return Math.toIntExact(Math.round(v * SCALE));
    }

    // ---------------------------------------------------------------- polyline compression

    /**
     * Appends the compressed form of an encoded polyline to {@code out}: for each ordinate, the
     * difference to the same ordinate of the previous vertex (the first vertex against 0),
     * zig-zag mapped and written as a little-endian base-128 varint. There is no length prefix;
     * the byte count delimits the geometry. {@code scratch} is not needed by this encoding.
     */
    public static void compressPolyline(int[] encoded, ByteArrayList out, ByteArrayList scratch) {
        long prevX = 0;
        long prevY = 0;
        for (int i = 0; i + 1 < encoded.length; i += 2) {
            writeVarint(zigZag(encoded[i] - prevX), out);
            writeVarint(zigZag(encoded[i + 1] - prevY), out);
            prevX = encoded[i];
            prevY = encoded[i + 1];
        }
    }

    /** Inverse of {@link #compressPolyline}: returns the decoded ordinates, as decodePoints would. */
    public static double[] decompressPolyline(byte[] bytes) {
        int[] encoded = new int[16];
        int count = 0;
        int pos = 0;
        long prevX = 0;
        long prevY = 0;
        while (pos < bytes.length) {
            long[] xs = readVarint(bytes, pos);
            long[] ys = readVarint(bytes, (int) xs[1]);
            pos = (int) ys[1];
            prevX += unZigZag(xs[0]);
            prevY += unZigZag(ys[0]);
            if (count + 2 > encoded.length) {
                encoded = Arrays.copyOf(encoded, encoded.length * 2);
            }
            encoded[count++] = (int) prevX;
            encoded[count++] = (int) prevY;
        }
        return decodePoints(Arrays.copyOf(encoded, count));
    }

    private static long zigZag(long v) {
        return (v << 1) ^ (v >> 63);
    }

    private static long unZigZag(long v) {
        return (v >>> 1) ^ -(v & 1);
    }

    private static void writeVarint(long v, ByteArrayList out) {
        while ((v & ~0x7FL) != 0) {
            out.add((byte) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        out.add((byte) v);
    }

    /** Returns {value, next position}. */
    private static long[] readVarint(byte[] bytes, int pos) {
        long v = 0;
        int shift = 0;
        while (true) {
            if (pos >= bytes.length) {
                throw new IllegalArgumentException("truncated compressed polyline");
            }
            byte b = bytes[pos++];
            v |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return new long[] { v, pos };
            }
            shift += 7;
        }
    }

    // ---------------------------------------------------------------- lines

    /** Reverses the vertex order (not the ordinates inside a vertex); points are returned as is. */
    public static JGeometry reverseGeometry(JGeometry geometry) {
        if (geometry == null || geometry.getType() == 1) {
            return geometry;
        }
        int dim = geometry.getDimensions();
        double[] ords = geometry.getOrdinatesArray();
        double[] reversed = new double[ords.length];
        int n = ords.length / dim;
        for (int v = 0; v < n; v++) {
            System.arraycopy(ords, v * dim, reversed, (n - 1 - v) * dim, dim);
        }
        if (geometry.getType() == 3) {
            return JGeometry.createLinearPolygon(reversed, dim, geometry.getSRID());
        }
        return JGeometry.createLinearLineString(reversed, dim, geometry.getSRID());
    }

    /**
     * Returns the point (dimension-long) at the given fraction of the line's length, the fraction
     * clamped to [0, 1]. Lengths are geodetic (haversine) for geodetic data, planar otherwise.
     */
    public static double[] getPointOnLineString(JGeometry line, double fraction) {
        if (line.getType() == 1) {
            return line.getPoint();
        }
        int dim = line.getDimensions();
        double[] ords = line.getOrdinatesArray();
        double[] cum = cumulativeLengths(ords, dim, line.isGeodetic());
        return pointAt(ords, dim, cum, clamp(fraction) * cum[cum.length - 1]);
    }

    /**
     * Joins the links startIndex..endIndex of a path into one line string, from startPct on the
     * first link to endPct on the last (fractions of link length); shared joint vertices appear
     * once.
     */
    public static JGeometry concatenateLines(JGeometry[] linkGeoms, int startIndex, double startPct,
            int endIndex, double endPct) throws LODNetworkException {
        if (linkGeoms == null || startIndex < 0 || endIndex < startIndex || endIndex >= linkGeoms.length) {
            throw new LODNetworkException("invalid link range " + startIndex + ".." + endIndex);
        }
        int dim = 0;
        int srid = 0;
        List<double[]> vertices = new ArrayList<>();
        for (int i = startIndex; i <= endIndex; i++) {
            JGeometry g = linkGeoms[i];
            if (g == null || g.getOrdinatesArray() == null) {
                throw new LODNetworkException("no geometry for link at index " + i);
            }
            if (i == startIndex) {
                dim = g.getDimensions();
                srid = g.getSRID();
            }
            double from = (i == startIndex) ? startPct : 0.0;
            double to = (i == endIndex) ? endPct : 1.0;
            for (double[] v : subLine(g, from, to)) {
                if (vertices.isEmpty() || !Arrays.equals(vertices.get(vertices.size() - 1), v)) {
                    vertices.add(v);
                }
            }
        }
        if (vertices.size() == 1) {
            // a zero-length sub-path still yields a two-vertex line
            vertices.add(vertices.get(0));
        }
        double[] ords = new double[vertices.size() * dim];
        for (int v = 0; v < vertices.size(); v++) {
            System.arraycopy(vertices.get(v), 0, ords, v * dim, dim);
        }
        return JGeometry.createLinearLineString(ords, dim, srid);
    }

    /** Vertices of the part of a line between two length fractions (reversed if from > to). */
    private static List<double[]> subLine(JGeometry line, double from, double to) {
        int dim = line.getDimensions();
        double[] ords = line.getOrdinatesArray();
        if (from > to) {
            List<double[]> part = subLine(line, to, from);
            Collections.reverse(part);
            return part;
        }
        double[] cum = cumulativeLengths(ords, dim, line.isGeodetic());
        double total = cum[cum.length - 1];
        double d0 = clamp(from) * total;
        double d1 = clamp(to) * total;
        List<double[]> part = new ArrayList<>();
        part.add(pointAt(ords, dim, cum, d0));
        for (int v = 0; v < cum.length; v++) {
            if (cum[v] > d0 && cum[v] < d1) {
                part.add(Arrays.copyOfRange(ords, v * dim, v * dim + dim));
            }
        }
        part.add(pointAt(ords, dim, cum, d1));
        return part;
    }

    private static double clamp(double f) {
        return Math.max(0.0, Math.min(1.0, f));
    }

    /** cum[v] = length from the first vertex to vertex v. */
    private static double[] cumulativeLengths(double[] ords, int dim, boolean geodetic) {
        int n = ords.length / dim;
        double[] cum = new double[Math.max(n, 1)];
        for (int v = 1; v < n; v++) {
            double x0 = ords[(v - 1) * dim], y0 = ords[(v - 1) * dim + 1];
            double x1 = ords[v * dim], y1 = ords[v * dim + 1];
            cum[v] = cum[v - 1] + (geodetic ? haversine(x0, y0, x1, y1) : Math.hypot(x1 - x0, y1 - y0));
        }
        return cum;
    }

    /** The point at distance d along the line, interpolating every ordinate within the segment. */
    private static double[] pointAt(double[] ords, int dim, double[] cum, double d) {
        int n = cum.length;
        for (int v = 1; v < n; v++) {
            if (d <= cum[v]) {
                double seg = cum[v] - cum[v - 1];
                double t = seg > 0 ? (d - cum[v - 1]) / seg : 0.0;
                double[] p = new double[dim];
                for (int k = 0; k < dim; k++) {
                    double a = ords[(v - 1) * dim + k];
                    p[k] = a + t * (ords[v * dim + k] - a);
                }
                return p;
            }
        }
        return Arrays.copyOfRange(ords, (n - 1) * dim, n * dim);
    }

    private static double haversine(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    // ---------------------------------------------------------------- simplification

    /**
     * Simplifies a line (Douglas-Peucker) or a single-ring polygon (topology preserving) with a
     * distance tolerance of {@code threshold} metres; for geodetic data the tolerance is converted
     * to degrees and capped at {@code maxDegree} degrees. Other geometry types are returned as is.
     */
    public static JGeometry simplify(JGeometry geometry, double maxDegree, double threshold) {
        int type = geometry.getType();
        if (type != 2 && type != 3) {
            return geometry;
        }
        double tolerance = threshold;
        if (geometry.isGeodetic()) {
            tolerance = Math.min(threshold / METRES_PER_DEGREE, maxDegree);
        }
        int dim = geometry.getDimensions();
        Coordinate[] coords = toCoordinates(geometry.getOrdinatesArray(), dim);
        if (type == 2) {
            Geometry simple = DouglasPeuckerSimplifier.simplify(FACTORY.createLineString(coords), tolerance);
            return JGeometry.createLinearLineString(toOrdinates(simple.getCoordinates(), dim), dim,
                    geometry.getSRID());
        }
        Geometry simple = TopologyPreservingSimplifier.simplify(FACTORY.createPolygon(coords), tolerance);
        Coordinate[] ring = ((Polygon) simple).getExteriorRing().getCoordinates();
        return JGeometry.createLinearPolygon(toOrdinates(ring, dim), dim, geometry.getSRID());
    }

    private static Coordinate[] toCoordinates(double[] ords, int dim) {
        Coordinate[] coords = new Coordinate[ords.length / dim];
        for (int v = 0; v < coords.length; v++) {
            coords[v] = dim > 2
                    ? new Coordinate(ords[v * dim], ords[v * dim + 1], ords[v * dim + 2])
                    : new Coordinate(ords[v * dim], ords[v * dim + 1]);
        }
        return coords;
    }

    private static double[] toOrdinates(Coordinate[] coords, int dim) {
        double[] ords = new double[coords.length * dim];
        for (int v = 0; v < coords.length; v++) {
            ords[v * dim] = coords[v].x;
            ords[v * dim + 1] = coords[v].y;
            if (dim > 2) {
                ords[v * dim + 2] = coords[v].getZ();
            }
        }
        return ords;
    }

    // ---------------------------------------------------------------- sampling

    /**
     * Deterministic sample of at most max points: the points ordered nearest to farthest from
     * center (planar on x, y; ties by position), then taken at an even stride that ends with the
     * farthest point. With max >= pts.length the input array is returned.
     */
    public static double[][] sampleCoveredNodes(double[][] pts, double[] center, int max) {
        if (max >= pts.length) {
            return pts;
        }
        int[] idx = sampleIndexes(pts, center, max);
        double[][] sample = new double[idx.length][];
        for (int i = 0; i < idx.length; i++) {
            sample[i] = pts[idx[i]];
        }
        return sample;
    }

    /** Same sampling as sampleCoveredNodes, returning at most n indexes into pts (none for n <= 0). */
    public static int[] sampleCoveredNodeIndexes(double[][] pts, double[] center, int n)
            throws LODNetworkException {
        if (pts == null) {
            throw new LODNetworkException("no points to sample");
        }
        return sampleIndexes(pts, center, n);
    }

    private static int[] sampleIndexes(double[][] pts, double[] center, int n) {
        int count = pts.length;
        if (n <= 0 || count == 0) {
            return new int[0];
        }
        Integer[] order = new Integer[count];
        double[] dist = new double[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
            double dx = pts[i][0] - center[0];
            double dy = pts[i][1] - center[1];
            dist[i] = dx * dx + dy * dy;
        }
        Arrays.sort(order, Comparator.<Integer>comparingDouble(i -> dist[i]).thenComparingInt(i -> i));
        int m = Math.min(n, count);
        int[] sample = new int[m];
        for (int k = 0; k < m; k++) {
            // positions ceil((k + 1) * count / m) - 1: distinct, increasing, last = count - 1
            long pos = ((long) (k + 1) * count + m - 1) / m - 1;
            sample[k] = order[(int) pos];
        }
        return sample;
    }

    // ---------------------------------------------------------------- hulls

    /**
     * Concave hull of a multipoint, computed in Java with JTS. {@code tol} is taken as the JTS
     * maximum edge length ratio (0 = most concave, 1 = convex hull). The data source is accepted for
     * the caller's signature but not used. The result is a polygon with one closed,
     * counter-clockwise ring.
     */
    public static JGeometry concaveHull(JGeometry multiPoint, double tol, boolean lenientClosedPolygon,
            DbDataSource ds) throws LODNetworkException {
        return hull(multiPoint, tol, false, false);
    }

    /**
     * Concave hull of a multipoint, computed in Java with JTS (the connection is not used).
     * {@code threshold} is the maximum edge length ratio, or with {@code concaveByThreshold} the
     * maximum edge length in coordinate units; {@code convexByBound} gives the convex hull.
     */
    public static JGeometry concaveHullDb(JGeometry multiPoint, double threshold, boolean concaveByThreshold,
            boolean convexByBound, Connection conn) throws LODNetworkException {
        return hull(multiPoint, threshold, concaveByThreshold, convexByBound);
    }

    private static JGeometry hull(JGeometry multiPoint, double threshold, boolean byLength, boolean convex)
            throws LODNetworkException {
        if (multiPoint == null) {
            throw new LODNetworkException("no points for the hull");
        }
        double[] ords = multiPoint.getOrdinatesArray();
        if (ords == null) {
            ords = multiPoint.getPoint();
        }
        int dim = multiPoint.getDimensions();
        Coordinate[] coords = new Coordinate[ords == null ? 0 : ords.length / dim];
        for (int v = 0; v < coords.length; v++) {
            coords[v] = new Coordinate(ords[v * dim], ords[v * dim + 1]);
        }
        Geometry points = FACTORY.createMultiPointFromCoords(coords);
        Geometry hull;
        try {
            if (convex) {
                hull = points.convexHull();
            } else if (byLength) {
                hull = ConcaveHull.concaveHullByLength(points, threshold);
            } else {
                hull = ConcaveHull.concaveHullByLengthRatio(points, threshold);
            }
        } catch (RuntimeException e) {
            throw new LODNetworkException("concave hull failed", e);
        }
        if (!(hull instanceof Polygon) || hull.isEmpty()) {
            throw new LODNetworkException("the points do not enclose an area (hull is "
                    + hull.getGeometryType() + ")");
        }
        Coordinate[] ring = ((Polygon) hull).getExteriorRing().getCoordinates();
        if (!Orientation.isCCW(ring)) {
            ring = ring.clone();
            Collections.reverse(Arrays.asList(ring));
        }
        return JGeometry.createLinearPolygon(toOrdinates(ring, 2), 2, multiPoint.getSRID());
    }

    // ---------------------------------------------------------------- coverage

    /**
     * Ids of the rows of {@code table} whose geometry interacts with the hull. The connection is
     * closed afterwards unless the data source caches it.
     */
    public static long[] getCoveredIds(JGeometry hull, DbDataSource ds, String table, String idColumn,
            String geomColumn) throws SQLException, DataSourceException {
        String sql = "select " + idColumn + " from " + table
                + " where SDO_ANYINTERACT(" + geomColumn + ", ?) = 'TRUE'";
        DbConnection dbConn = ds.getConnection();
        try {
            Connection conn = dbConn.getUnwrappedConnection();
            long[] ids = new long[64];
            int count = 0;
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setObject(1, JGeometry.storeJS(hull, conn));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        if (count == ids.length) {
                            ids = Arrays.copyOf(ids, count * 2);
                        }
                        ids[count++] = rs.getLong(1);
                    }
                }
            }
            return Arrays.copyOf(ids, count);
        } finally {
            if (!ds.isConnectionCached()) {
                dbConn.close();
            }
        }
    }
}
