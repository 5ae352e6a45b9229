/* Stand-in for the vendor's oracle.spatial.dep3prt.GeoJsonParser: reads a GeoJSON geometry into
   the stand-in JGeometry on Jackson's tree model, written for this project. */
package oracle.spatial.dep3prt;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.geometry.JGeometryJts;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

public final class GeoJsonParser {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Set<String> TYPES =
            Set.of("Point", "LineString", "Polygon", "MultiPoint", "MultiLineString", "MultiPolygon");

    private GeoJsonParser() {
    }

    /**
     * Parses one GeoJSON geometry object (Point, LineString, Polygon, Multi*, GeometryCollection)
     * with the given SRID; vertex order is kept. Anything else, a Feature included, throws
     * IllegalArgumentException. The dimension (2 or 3) is that of the first position.
     */
    public static JGeometry GeoJson2JGeometry(String geojson, int srid) throws Exception {
        JsonNode root = MAPPER.readTree(geojson);
        GeometryFactory f = new GeometryFactory();
        Geometry g = geometry(root, f);
        Coordinate first = g.getCoordinate();
        int dim = first != null && !Double.isNaN(first.getZ()) ? 3 : 2;
        return JGeometryJts.fromJts(g, dim, srid);
    }

    private static Geometry geometry(JsonNode node, GeometryFactory f) {
        if (node == null || !node.isObject() || !node.path("type").isTextual()) {
            throw new IllegalArgumentException("not a GeoJSON geometry object");
        }
        String type = node.get("type").asText();
        if (type.equals("GeometryCollection")) {
            List<Geometry> parts = new ArrayList<>();
            for (JsonNode part : array(node.get("geometries"))) {
                parts.add(geometry(part, f));
            }
            return f.createGeometryCollection(parts.toArray(new Geometry[0]));
        }
        if (!TYPES.contains(type)) {
            throw new IllegalArgumentException("unsupported GeoJSON type: " + type);
        }
        JsonNode c = array(node.get("coordinates"));
        switch (type) {
            case "Point":
                return f.createPoint(position(c));
            case "LineString":
                return f.createLineString(positions(c));
            case "Polygon":
                return polygon(c, f);
            case "MultiPoint":
                return f.createMultiPointFromCoords(positions(c));
            case "MultiLineString": {
                LineString[] lines = new LineString[c.size()];
                for (int i = 0; i < lines.length; i++) {
                    lines[i] = f.createLineString(positions(array(c.get(i))));
                }
                return f.createMultiLineString(lines);
            }
            case "MultiPolygon": {
                Polygon[] polys = new Polygon[c.size()];
                for (int i = 0; i < polys.length; i++) {
                    polys[i] = polygon(array(c.get(i)), f);
                }
                return f.createMultiPolygon(polys);
            }
            default:
                throw new IllegalArgumentException("unsupported GeoJSON type: " + type);
        }
    }

    private static Polygon polygon(JsonNode rings, GeometryFactory f) {
        if (rings.size() == 0) {
            throw new IllegalArgumentException("polygon without rings");
        }
        LinearRing shell = f.createLinearRing(positions(array(rings.get(0))));
        LinearRing[] holes = new LinearRing[rings.size() - 1];
        for (int i = 0; i < holes.length; i++) {
            holes[i] = f.createLinearRing(positions(array(rings.get(i + 1))));
        }
        return f.createPolygon(shell, holes);
    }

    private static Coordinate[] positions(JsonNode arr) {
        Coordinate[] cs = new Coordinate[arr.size()];
        for (int i = 0; i < cs.length; i++) {
            cs[i] = position(array(arr.get(i)));
        }
        return cs;
    }

    private static Coordinate position(JsonNode p) {
        if (p.size() < 2) {
            throw new IllegalArgumentException("position needs two numbers: " + p);
        }
        for (int i = 0; i < p.size(); i++) {
            if (!p.get(i).isNumber()) {
                throw new IllegalArgumentException("position needs numbers: " + p);
            }
        }
        return p.size() > 2 ? new Coordinate(p.get(0).asDouble(), p.get(1).asDouble(), p.get(2).asDouble())
                : new Coordinate(p.get(0).asDouble(), p.get(1).asDouble());
    }

    private static JsonNode array(JsonNode n) {
        if (n == null || !n.isArray()) {
            throw new IllegalArgumentException("array expected");
        }
        return n;
    }
}
