/* Stand-in for the vendor database's spatial operators and SDO_GEOMETRY constructors, as Java
   functions for H2 (CREATE ALIAS), written for this project. Geometries are the
   oracle.spatial.geometry.SdoGeometryStruct values kept in JAVA_OBJECT columns. */
package oracle.spatial.h2;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.geometry.JGeometryJts;
import oracle.spatial.geometry.SdoGeometryStruct;
import oracle.spatial.util.JDBCUtil;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.operation.distance.DistanceOp;

/**
 * Operators return 'TRUE' or 'FALSE' (a null geometry gives 'FALSE'). Distances are metres:
 * great-circle between the nearest points for geodetic SRIDs (8307), coordinate units (taken as
 * metres) otherwise. Parameter strings are whitespace-separated key=value pairs.
 */
public final class SdoFunctions {

    private static final String TRUE = "TRUE";
    private static final String FALSE = "FALSE";

    /** k-th nearest NODE distance per (session, data version, query, k); a few recent entries. */
    private static final Map<String, Double> NN_CACHE = Collections.synchronizedMap(
            new LinkedHashMap<String, Double>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Double> e) {
                    return size() > 32;
                }
            });

    private SdoFunctions() {
    }

    /**
     * SDO_NN(geom, query, 'sdo_num_res=k [distance=d unit=u]'): TRUE if geom is among the k
     * geometries of table NODE nearest to query (ties included) and, with a distance, within it.
     * Without sdo_num_res only the distance limits.
     */
    public static String sdoNn(Connection conn, Object geom, Object query, String params) throws SQLException {
        JGeometry g = load(geom);
        JGeometry q = load(query);
        if (g == null || q == null) {
            return FALSE;
        }
        Map<String, String> p = params(params);
        Geometry qg = JGeometryJts.toJts(q);
        double d = distance(JGeometryJts.toJts(g), qg, g.isGeodetic() || q.isGeodetic());
        if (p.containsKey("distance") && d > maxDistance(p)) {
            return FALSE;
        }
        int k = p.containsKey("sdo_num_res") ? Integer.parseInt(p.get("sdo_num_res")) : 0;
        if (k <= 0) {
            return TRUE;
        }
        String version = dataVersion(conn);
        String key = version == null ? null : version + "|" + k + "|" + q.toStringFull();
        Double kth = key == null ? null : NN_CACHE.get(key);
        if (kth == null) {
            kth = kthNodeDistance(conn, qg, q.isGeodetic(), k);
            if (key != null) {
                NN_CACHE.put(key, kth);
            }
        }
        return d <= kth ? TRUE : FALSE;
    }

    /** Scans SELECT GEOMETRY FROM NODE for the k-th smallest distance to the query (infinity if fewer rows). */
    private static double kthNodeDistance(Connection conn, Geometry qg, boolean geodetic, int k) throws SQLException {
        PriorityQueue<Double> nearest = new PriorityQueue<>(Collections.reverseOrder());
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT GEOMETRY FROM NODE")) {
            while (rs.next()) {
                JGeometry n = load(rs.getObject(1));
                if (n == null) {
                    continue;
                }
                nearest.add(distance(JGeometryJts.toJts(n), qg, geodetic || n.isGeodetic()));
                if (nearest.size() > k) {
                    nearest.poll();
                }
            }
        }
        return nearest.size() < k ? Double.POSITIVE_INFINITY : nearest.peek();
    }

    /**
     * Identifies the session and the state of its data, so a cached SDO_NN scan is reused within a
     * query and dropped after any change; null (no caching) on connections other than H2's.
     */
    private static String dataVersion(Connection conn) {
        try {
            org.h2.engine.Session s = conn.unwrap(org.h2.jdbc.JdbcConnection.class).getSession();
            if (s instanceof org.h2.engine.SessionLocal) {
                org.h2.engine.SessionLocal local = (org.h2.engine.SessionLocal) s;
                return System.identityHashCode(local) + ":" + local.getDatabase().getModificationDataId();
            }
        } catch (SQLException | RuntimeException e) {
            // not an embedded H2 session: no caching
        }
        return null;
    }

    /** SDO_WITHIN_DISTANCE(geom, query, 'distance=d [unit=m|km|mile|foot]'). */
    public static String sdoWithinDistance(Object geom, Object query, String params) throws SQLException {
        JGeometry g = load(geom);
        JGeometry q = load(query);
        if (g == null || q == null) {
            return FALSE;
        }
        Map<String, String> p = params(params);
        if (!p.containsKey("distance")) {
            throw new SQLException("SDO_WITHIN_DISTANCE needs distance=: " + params);
        }
        double d = distance(JGeometryJts.toJts(g), JGeometryJts.toJts(q), g.isGeodetic() || q.isGeodetic());
        return d <= maxDistance(p) ? TRUE : FALSE;
    }

    /**
     * SDO_RELATE(geom, query, 'mask=m'): masks ANYINTERACT, INSIDE, CONTAINS, COVERS, COVEREDBY,
     * TOUCH, EQUAL, OVERLAPBDYINTERSECT, DISJOINT; several joined by '+' mean any of them.
     */
    public static String sdoRelate(Object geom, Object query, String params) throws SQLException {
        Geometry g = jts(geom);
        Geometry q = jts(query);
        if (g == null || q == null) {
            return FALSE;
        }
        String masks = params(params).getOrDefault("mask", "ANYINTERACT").toUpperCase(Locale.ROOT);
        for (String mask : masks.split("\\+")) {
            if (relate(g, q, mask)) {
                return TRUE;
            }
        }
        return FALSE;
    }

    private static boolean relate(Geometry g, Geometry q, String mask) throws SQLException {
        switch (mask) {
            case "ANYINTERACT":
                return g.intersects(q);
            case "INSIDE":
                return g.within(q);
            case "CONTAINS":
                return g.contains(q);
            case "COVERS":
                return g.covers(q);
            case "COVEREDBY":
                return g.coveredBy(q);
            case "TOUCH":
                return g.touches(q);
            case "EQUAL":
                return g.equalsTopo(q);
            case "OVERLAPBDYINTERSECT":
                return g.overlaps(q);
            case "DISJOINT":
                return g.disjoint(q);
            default:
                throw new SQLException("unsupported SDO_RELATE mask: " + mask);
        }
    }

    /** SDO_FILTER(geom, window): the bounding boxes overlap. */
    public static String sdoFilter(Object geom, Object window) throws SQLException {
        Geometry g = jts(geom);
        Geometry w = jts(window);
        return g != null && w != null && g.getEnvelopeInternal().intersects(w.getEnvelopeInternal()) ? TRUE : FALSE;
    }

    /** SDO_ANYINTERACT(geom, query): the geometries intersect. */
    public static String sdoAnyinteract(Object geom, Object query) throws SQLException {
        Geometry g = jts(geom);
        Geometry q = jts(query);
        return g != null && q != null && g.intersects(q) ? TRUE : FALSE;
    }

    /** SDO_GEOMETRY(gtype, srid, point, elem_info, ordinates) as an SdoGeometryStruct. */
    public static Object sdoGeometry(int gtype, Integer srid, Object point, Object elemInfo, Object ordinates) {
        double[] pt = doubles(point);
        if (pt != null && pt.length < 3) {
            double[] p3 = {Double.NaN, Double.NaN, Double.NaN};
            System.arraycopy(pt, 0, p3, 0, pt.length);
            pt = p3;
        }
        double[] ei = doubles(elemInfo);
        int[] info = null;
        if (ei != null) {
            info = new int[ei.length];
            for (int i = 0; i < ei.length; i++) {
                info[i] = (int) ei[i];
            }
        }
        return new SdoGeometryStruct(gtype, srid, pt, info, doubles(ordinates));
    }

    /** SDO_POINT_TYPE(x, y, z) as double[] {x, y, z}; NULL becomes NaN. */
    public static Object sdoPointType(Double x, Double y, Double z) {
        return new double[] {x == null ? Double.NaN : x, y == null ? Double.NaN : y, z == null ? Double.NaN : z};
    }

    /** SDO_ELEM_INFO_ARRAY(n, ...) as int[]. */
    public static Object sdoElemInfoArray(int... values) {
        return values;
    }

    /** SDO_ORDINATE_ARRAY(v, ...) as double[]. */
    public static Object sdoOrdinateArray(double... values) {
        return values;
    }

    private static JGeometry load(Object o) throws SQLException {
        return JGeometry.loadJS(JDBCUtil.getOracleSTRUCT(o));
    }

    private static Geometry jts(Object o) throws SQLException {
        JGeometry g = load(o);
        return g == null ? null : JGeometryJts.toJts(g);
    }

    /** Metres between a and b; for lon/lat data the haversine distance of their nearest points. */
    private static double distance(Geometry a, Geometry b, boolean geodetic) {
        if (!geodetic) {
            return a.distance(b);
        }
        Coordinate[] np = DistanceOp.nearestPoints(a, b);
        return JGeometryJts.haversine(np[0].x, np[0].y, np[1].x, np[1].y);
    }

    private static double maxDistance(Map<String, String> p) throws SQLException {
        double d = Double.parseDouble(p.get("distance"));
        String unit = p.getOrDefault("unit", "M").toUpperCase(Locale.ROOT);
        switch (unit) {
            case "M":
            case "METER":
            case "METRE":
                return d;
            case "KM":
            case "KILOMETER":
            case "KILOMETRE":
                return d * 1000;
            case "MILE":
                return d * 1609.344;
            case "FOOT":
            case "FT":
                return d * 0.3048;
            default:
                throw new SQLException("unsupported unit: " + unit);
        }
    }

    /** 'k1=v1 k2=v2' with keys lower-cased. */
    private static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) {
            for (String kv : s.trim().split("\\s+")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    m.put(kv.substring(0, eq).toLowerCase(Locale.ROOT), kv.substring(eq + 1));
                }
            }
        }
        return m;
    }

    /** double[], int[] or an array of numbers (NULL elements as NaN) as double[]. */
    private static double[] doubles(Object o) {
        if (o == null || o instanceof double[]) {
            return (double[]) o;
        }
        if (o instanceof int[]) {
            return java.util.Arrays.stream((int[]) o).asDoubleStream().toArray();
        }
        Object[] a = (Object[]) o;
        double[] d = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            d[i] = a[i] == null ? Double.NaN : ((Number) a[i]).doubleValue();
        }
        return d;
    }
}
