/* Stand-in for the vendor's SDO_GEOMETRY database value: a serializable java.sql.Struct that the
   stand-in JGeometry.storeJS returns and H2 keeps in JAVA_OBJECT columns, written for this project. */
package oracle.spatial.geometry;

import java.io.Serializable;
import java.sql.Struct;
import java.util.Map;

/**
 * The five SDO_GEOMETRY attributes, in order: Integer gtype (4 digits: dimension * 1000 + type,
 * e.g. 2001, 2002, 2003, 2005), Integer srid (null if none), double[] point {x, y, z} (z NaN
 * for 2-D; null if the geometry is not held there), int[] elemInfo, double[] ordinates.
 */
public class SdoGeometryStruct implements Struct, Serializable {
    private static final long serialVersionUID = 1L;

    private final int gtype;
    private final Integer srid;
    private final double[] point;
    private final int[] elemInfo;
    private final double[] ordinates;

    public SdoGeometryStruct(int gtype, Integer srid, double[] point, int[] elemInfo, double[] ordinates) {
        this.gtype = gtype;
        this.srid = srid;
        this.point = point;
        this.elemInfo = elemInfo;
        this.ordinates = ordinates;
    }

    @Override
    public String getSQLTypeName() {
        return "MDSYS.SDO_GEOMETRY";
    }

    @Override
    public Object[] getAttributes() {
        return new Object[] {gtype, srid, point, elemInfo, ordinates};
    }

    @Override
    public Object[] getAttributes(Map<String, Class<?>> map) {
        return getAttributes();
    }
}
