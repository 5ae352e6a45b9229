/* Part of the stand-in for the vendor's oracle.spatial.geometry package: converts the stand-in
   JGeometry to and from JTS geometries, written for this project. */
package oracle.spatial.geometry;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/** JGeometry to JTS and back; vertex order is kept both ways, rectangles become 5-vertex rings. */
public final class JGeometryJts {

    /** Mean earth radius in metres. */
    private static final double EARTH_RADIUS = 6371008.8;

    private JGeometryJts() {
    }

    /** Great-circle (haversine) distance in metres between two lon/lat points in degrees. */
    public static double haversine(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    public static Geometry toJts(JGeometry g) {
        GeometryFactory f = new GeometryFactory(new org.locationtech.jts.geom.PrecisionModel(), g.srid);
        if (g.point != null && (g.ordinates == null || g.type == JGeometry.GTYPE_POINT)) {
            return f.createPoint(coord(g.point, 0, g.dim));
        }
        if (g.ordinates == null || g.elemInfo == null) {
            return f.createGeometryCollection();
        }
        List<Geometry> parts = new ArrayList<>();
        List<Point> points = new ArrayList<>();
        List<LineString> lines = new ArrayList<>();
        List<Polygon> polygons = new ArrayList<>();
        int[] ei = g.elemInfo;
        for (int i = 0; i < ei.length; i += 3) {
            int start = ei[i] - 1;
            int etype = ei[i + 1];
            int end = g.elementEnd(i);
            if (etype == 1) {
                for (int p = start; p + g.dim <= end; p += g.dim) {
                    Point pt = f.createPoint(coord(g.ordinates, p, g.dim));
                    points.add(pt);
                    parts.add(pt);
                }
            } else if (etype == 2) {
                // Ordinates are always joined by straight segments, whatever the interpretation
                // value, so an SDO_GEOMETRY line of interpretation 2, which Oracle Spatial reads
                // as circular arcs through each run of three points, comes out here as a plain
                // polyline.
                LineString ls = f.createLineString(coords(g.ordinates, start, end, g.dim));
                lines.add(ls);
                parts.add(ls);
            } else if (etype == 1003) {
                LinearRing shell = ring(f, g, i);
                List<LinearRing> holes = new ArrayList<>();
                while (i + 3 < ei.length && ei[i + 4] == 2003) {
                    i += 3;
                    holes.add(ring(f, g, i));
                }
                Polygon poly = f.createPolygon(shell, holes.toArray(new LinearRing[0]));
                polygons.add(poly);
                parts.add(poly);
            } else {
                // Compound elements (etype 4, 1005 and 2005), which SDO_GEOMETRY defines, end up
                // here and throw, as does etype 0.
                throw new IllegalArgumentException("unsupported element type " + etype);
            }
        }
        switch (g.type) {
            case JGeometry.GTYPE_POINT:
                return points.get(0);
            case JGeometry.GTYPE_CURVE:
                return lines.get(0);
            case JGeometry.GTYPE_POLYGON:
                return polygons.get(0);
            case JGeometry.GTYPE_MULTIPOINT:
                return f.createMultiPoint(points.toArray(new Point[0]));
            case JGeometry.GTYPE_MULTICURVE:
                return f.createMultiLineString(lines.toArray(new LineString[0]));
            case JGeometry.GTYPE_MULTIPOLYGON:
                return f.createMultiPolygon(polygons.toArray(new Polygon[0]));
            default:
                return f.createGeometryCollection(parts.toArray(new Geometry[0]));
        }
    }

    /** The ring of the triple at i; an interpretation-3 rectangle gives LL, LR, UR, UL, LL. */
    private static LinearRing ring(GeometryFactory f, JGeometry g, int i) {
        int start = g.elemInfo[i] - 1;
        if (g.elemInfo[i + 2] == 3) {
            double x1 = g.ordinates[start];
            double y1 = g.ordinates[start + 1];
            double x2 = g.ordinates[start + g.dim];
            double y2 = g.ordinates[start + g.dim + 1];
            return f.createLinearRing(new Coordinate[] {new Coordinate(x1, y1), new Coordinate(x2, y1),
                    new Coordinate(x2, y2), new Coordinate(x1, y2), new Coordinate(x1, y1)});
        }
        // Only interpretation 3 is special-cased, so an interpretation-4 ring, a circle given by
        // three points in SDO_GEOMETRY, is read here as a plain list of vertices.
        return f.createLinearRing(coords(g.ordinates, start, g.elementEnd(i), g.dim));
    }

    private static Coordinate coord(double[] a, int off, int dim) {
        return dim > 2 ? new Coordinate(a[off], a[off + 1], a[off + 2]) : new Coordinate(a[off], a[off + 1]);
    }

    private static Coordinate[] coords(double[] a, int start, int end, int dim) {
        Coordinate[] cs = new Coordinate[(end - start) / dim];
        for (int k = 0; k < cs.length; k++) {
            cs[k] = coord(a, start + k * dim, dim);
        }
        return cs;
    }

    /** A JGeometry of the given dimension and SRID; null for an empty geometry. */
    public static JGeometry fromJts(Geometry geom, int dim, int srid) {
        if (geom == null || geom.isEmpty()) {
            return null;
        }
        if (geom instanceof Point) {
            return JGeometry.createPoint(ordinates(geom.getCoordinates(), dim), dim, srid);
        }
        int type;
        if (geom instanceof LineString) {
            type = JGeometry.GTYPE_CURVE;
        } else if (geom instanceof Polygon) {
            type = JGeometry.GTYPE_POLYGON;
        } else if (geom instanceof MultiPoint) {
            type = JGeometry.GTYPE_MULTIPOINT;
        } else if (geom instanceof MultiLineString) {
            type = JGeometry.GTYPE_MULTICURVE;
        } else if (geom instanceof MultiPolygon) {
            type = JGeometry.GTYPE_MULTIPOLYGON;
        } else {
            type = JGeometry.GTYPE_COLLECTION;
        }
        List<Integer> ei = new ArrayList<>();
        List<Coordinate> cs = new ArrayList<>();
        if (geom instanceof GeometryCollection) {
            for (int i = 0; i < geom.getNumGeometries(); i++) {
                addElement(geom.getGeometryN(i), ei, cs, dim);
            }
        } else {
            addElement(geom, ei, cs, dim);
        }
        int[] elemInfo = ei.stream().mapToInt(Integer::intValue).toArray();
        return new JGeometry(type, dim, srid, null, elemInfo, ordinates(cs.toArray(new Coordinate[0]), dim));
    }

    private static void addElement(Geometry g, List<Integer> ei, List<Coordinate> cs, int dim) {
        if (g.isEmpty()) {
            return;
        }
        if (g instanceof Point) {
            addTriple(ei, cs, dim, 1, 1);
            cs.add(g.getCoordinate());
        } else if (g instanceof LineString) {
            addTriple(ei, cs, dim, 2, 1);
            cs.addAll(List.of(g.getCoordinates()));
        } else if (g instanceof Polygon) {
            Polygon p = (Polygon) g;
            addTriple(ei, cs, dim, 1003, 1);
            cs.addAll(List.of(p.getExteriorRing().getCoordinates()));
            for (int h = 0; h < p.getNumInteriorRing(); h++) {
                addTriple(ei, cs, dim, 2003, 1);
                cs.addAll(List.of(p.getInteriorRingN(h).getCoordinates()));
            }
        } else {
            for (int i = 0; i < g.getNumGeometries(); i++) {
                addElement(g.getGeometryN(i), ei, cs, dim);
            }
        }
    }

    private static void addTriple(List<Integer> ei, List<Coordinate> cs, int dim, int etype, int interp) {
        ei.add(cs.size() * dim + 1);
        ei.add(etype);
        ei.add(interp);
    }

    private static double[] ordinates(Coordinate[] cs, int dim) {
        double[] ords = new double[cs.length * dim];
        for (int i = 0; i < cs.length; i++) {
            ords[i * dim] = cs[i].x;
            ords[i * dim + 1] = cs[i].y;
            if (dim > 2) {
                ords[i * dim + 2] = cs[i].getZ();
            }
        }
        return ords;
    }
}
