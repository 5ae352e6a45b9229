/* Stand-in for the vendor's oracle.spatial.util.GML3: writes the stand-in JGeometry as a GML 3
   fragment, written for this project. Only reached from the REST XML branch, which the project
   never selects. */
package oracle.spatial.util;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.geometry.JGeometryJts;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Converts the geometry to JTS and writes a GML string with srsName EPSG:<srid>, SRID 8307
 * becoming 4326; only Point, LineString and Polygon (with its holes) are written, as x y pairs,
 * and any other type throws UnsupportedOperationException.
 */
public final class GML3 {

    private GML3() {
    }

    /** gml:Point, gml:LineString or gml:Polygon (posList); other types are not supported. */
    public static String to_GML3Geometry(JGeometry geom) {
        Geometry g = JGeometryJts.toJts(geom);
        int srid = geom.getSRID() == 8307 ? 4326 : geom.getSRID();
        String srs = " srsName=\"EPSG:" + srid + "\" xmlns:gml=\"http://www.opengis.net/gml\"";
        if (g instanceof Point) {
            return "<gml:Point" + srs + "><gml:pos>" + posList(g.getCoordinates()) + "</gml:pos></gml:Point>";
        }
        if (g instanceof LineString) {
            return "<gml:LineString" + srs + "><gml:posList>" + posList(g.getCoordinates())
                    + "</gml:posList></gml:LineString>";
        }
        if (g instanceof Polygon) {
            Polygon p = (Polygon) g;
            StringBuilder sb = new StringBuilder("<gml:Polygon").append(srs).append('>');
            ring(sb, "exterior", p.getExteriorRing().getCoordinates());
            for (int h = 0; h < p.getNumInteriorRing(); h++) {
                ring(sb, "interior", p.getInteriorRingN(h).getCoordinates());
            }
            return sb.append("</gml:Polygon>").toString();
        }
        throw new UnsupportedOperationException("GML for " + g.getGeometryType() + " is not supported");
    }

    private static void ring(StringBuilder sb, String tag, Coordinate[] cs) {
        sb.append("<gml:").append(tag).append("><gml:LinearRing><gml:posList>").append(posList(cs))
                .append("</gml:posList></gml:LinearRing></gml:").append(tag).append('>');
    }

    private static String posList(Coordinate[] cs) {
        StringBuilder sb = new StringBuilder();
        for (Coordinate c : cs) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(c.x).append(' ').append(c.y);
        }
        return sb.toString();
    }
}
