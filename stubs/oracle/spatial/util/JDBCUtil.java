/* Stand-in for the vendor's oracle.spatial.util.JDBCUtil: turns the value read from a geometry
   column into the java.sql.Struct that JGeometry.loadJS reads, written for this project. */
package oracle.spatial.util;

import java.sql.SQLException;
import java.sql.Struct;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.geometry.JGeometryJts;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

public final class JDBCUtil {

    private JDBCUtil() {
    }

    /**
     * A Struct (e.g. the SdoGeometryStruct kept in an H2 JAVA_OBJECT column) passes through; a JTS
     * geometry or a WKT string is converted (2-D, SRID of the JTS geometry or 0). Null stays null.
     */
    public static Struct getOracleSTRUCT(Object o) throws SQLException {
        if (o == null || o instanceof Struct) {
            return (Struct) o;
        }
        Geometry g;
        if (o instanceof Geometry) {
            g = (Geometry) o;
        } else if (o instanceof String) {
            try {
                g = new WKTReader().read((String) o);
            } catch (ParseException e) {
                throw new SQLException("not a geometry: " + o, e);
            }
        } else {
            throw new SQLException("not a geometry value: " + o.getClass().getName());
        }
        return JGeometry.storeJS(JGeometryJts.fromJts(g, 2, g.getSRID()), null);
    }
}
