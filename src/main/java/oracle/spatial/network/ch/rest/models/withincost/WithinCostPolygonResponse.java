/*
 * Response bean for a within-cost polygon, holding the polygon as a serialized string together
 * with an error message, vertex counts and center point coordinates. The three setGeometry
 * overloads turn a JGeometry into text when they are called, so the stored value is always a
 * String. Only the three-argument overload can produce GML3 instead of GeoJSON.
 */
package oracle.spatial.network.ch.rest.models.withincost;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import oracle.spatial.geometry.JGeomToGeoJson;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GML3;

public class WithinCostPolygonResponse {

    /**
     * Already-serialized text, either GeoJSON or GML3 depending on which setter wrote it last.
     */
    private String geometry;
    private String error;
    private Integer verticesBefore;
    private Integer verticesAfter;
    private List<Double> centerPointCoordinates;
    
    public WithinCostPolygonResponse() {

    }

    public String getGeometry() {
        return geometry;
    }

    public void setGeometry(String geometry) {
        this.geometry = geometry;
    }

    /**
     * Uses the geometry's own toGeoJson output with its default number formatting.
     */
    public void setGeometry(JGeometry geometry) throws IOException {
        this.geometry = geometry.toGeoJson();
    }

    /**
     * GML3 is chosen only when use3D is true and use2D is false. For example, use3D=true and
     * use2D=true still falls through to GeoJSON, and so does use3D=false with either value of
     * use2D.
     */
    public void setGeometry(JGeometry geometry, boolean use3D, boolean use2D) throws SQLException, IOException {
        if (use3D && !use2D)
          this.geometry = GML3.to_GML3Geometry(geometry);
        else {
          // GeoJSON is written into a builder using US locale formatting and the "#.######"
          // pattern, which allows at most six fractional digits per coordinate.
          StringBuilder sb = new StringBuilder();
          JGeomToGeoJson.asGeometry(geometry, sb, JGeomToGeoJson.decimalFormat(Locale.US, "#.######", 5));
          this.geometry = sb.toString();
        }   
    }
    
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
    
    /**
     * Returns the raw List type, so callers get the Double elements without a generic element
     * type.
     */
    public List getCenterPointCoordinates() {
        return centerPointCoordinates;
    }
    
    public void setCenterPointCoordinates(List<Double> centerpointcoordinates) {
        this.centerPointCoordinates = centerpointcoordinates;
    }

    public Integer getVerticesBefore() {
        return verticesBefore;
    }

    public void setVerticesBefore(Integer verticesBefore) {
        this.verticesBefore = verticesBefore;
    }

    public Integer getVerticesAfter() {
        return verticesAfter;
    }

    public void setVerticesAfter(Integer verticesAfter) {
        this.verticesAfter = verticesAfter;
    }
    
    
}
