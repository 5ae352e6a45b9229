/* Stand-in for the vendor's oracle.spatial.geometry.JGeomToGeoJson: writes the stand-in JGeometry
   as GeoJSON text, written for this project. */
package oracle.spatial.geometry;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.function.DoubleFunction;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Compact GeoJSON geometry objects, e.g. {"type":"Point","coordinates":[1.5,2]}. Rings are written
 * in stored order (a rectangle as LL, LR, UR, UL, LL); non-finite numbers become null.
 */
public final class JGeomToGeoJson {

    private JGeomToGeoJson() {
    }

    /** The one default number format: shortest exact decimal, no exponent, no trailing zeros. */
    static String formatNumber(double d) {
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    /** Appends "name": */
    public static void asFieldName(String name, StringBuilder sb) {
        asText(name, sb);
        sb.append(':');
    }

    /** Appends a quoted JSON string. */
    public static void asText(String text, StringBuilder sb) {
        sb.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }

    /** The geometry as GeoJSON with the default number format (same text as toGeoJson()). */
    public static String asGeometry(JGeometry geom) {
        StringBuilder sb = new StringBuilder();
        write(geom, sb, JGeomToGeoJson::formatNumber);
        return sb.toString();
    }

    /** Appends the geometry as GeoJSON, numbers written with the given format. */
    public static void asGeometry(JGeometry geom, StringBuilder sb, DecimalFormat format) {
        write(geom, sb, format::format);
    }

    /**
     * A format with a dot separator whatever the locale and at least one integer digit (so 0.5 is
     * not written ".5"). The last argument is accepted for the callers' signature and not used.
     */
    public static DecimalFormat decimalFormat(Locale locale, String pattern, int n) {
        DecimalFormat df = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale));
        df.setGroupingUsed(false);
        df.setMinimumIntegerDigits(Math.max(1, df.getMinimumIntegerDigits()));
        return df;
    }

    private static void write(JGeometry geom, StringBuilder sb, DoubleFunction<String> fmt) {
        if (geom == null) {
            sb.append("null");
            return;
        }
        writeJts(JGeometryJts.toJts(geom), geom.getDimensions(), sb, fmt);
    }

    private static void writeJts(Geometry g, int dim, StringBuilder sb, DoubleFunction<String> fmt) {
        if (g instanceof GeometryCollection && !(g instanceof MultiPoint || g instanceof MultiLineString
                || g instanceof MultiPolygon)) {
            sb.append("{\"type\":\"GeometryCollection\",\"geometries\":[");
            for (int i = 0; i < g.getNumGeometries(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                writeJts(g.getGeometryN(i), dim, sb, fmt);
            }
            sb.append("]}");
            return;
        }
        sb.append("{\"type\":\"").append(g.getGeometryType()).append("\",\"coordinates\":");
        coordinates(g, dim, sb, fmt);
        sb.append('}');
    }

    private static void coordinates(Geometry g, int dim, StringBuilder sb, DoubleFunction<String> fmt) {
        if (g instanceof Point) {
            position(g.getCoordinate(), dim, sb, fmt);
        } else if (g instanceof LineString) {
            positions(g.getCoordinates(), dim, sb, fmt);
        } else if (g instanceof Polygon) {
            Polygon p = (Polygon) g;
            sb.append('[');
            positions(p.getExteriorRing().getCoordinates(), dim, sb, fmt);
            for (int h = 0; h < p.getNumInteriorRing(); h++) {
                sb.append(',');
                positions(p.getInteriorRingN(h).getCoordinates(), dim, sb, fmt);
            }
            sb.append(']');
        } else {
            sb.append('[');
            for (int i = 0; i < g.getNumGeometries(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                coordinates(g.getGeometryN(i), dim, sb, fmt);
            }
            sb.append(']');
        }
    }

    private static void positions(Coordinate[] cs, int dim, StringBuilder sb, DoubleFunction<String> fmt) {
        sb.append('[');
        for (int i = 0; i < cs.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            position(cs[i], dim, sb, fmt);
        }
        sb.append(']');
    }

    private static void position(Coordinate c, int dim, StringBuilder sb, DoubleFunction<String> fmt) {
        sb.append('[');
        number(c.x, sb, fmt);
        sb.append(',');
        number(c.y, sb, fmt);
        if (dim > 2 && !Double.isNaN(c.getZ())) {
            sb.append(',');
            number(c.getZ(), sb, fmt);
        }
        sb.append(']');
    }

    private static void number(double d, StringBuilder sb, DoubleFunction<String> fmt) {
        sb.append(Double.isFinite(d) ? fmt.apply(d) : "null");
    }
}
