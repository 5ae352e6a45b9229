/*
 * Holds one computed path: its cost, the link and node id lists, start and end index and
 * percentage values, vertex counts before and after, an error message, and the path geometry as
 * text. Plain accessors move each value in and out unchanged. The geometry field is a string, and
 * the two JGeometry setter overloads convert a geometry object into that string, either as GeoJSON
 * or as GML.
 */
package oracle.spatial.network.ch.rest.models.shortestpath;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import oracle.spatial.geometry.JGeomToGeoJson;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GML3;

public class ShortestPathResponse {

// <editor-fold defaultstate="collapsed" desc="Members">
    private Double cost;
    private String geometry;
    private List<Long> linkIds;
    private List<Long> nodeIds;
    private Integer startIndex;
    private Double startPercentage;
    private Integer endIndex;
    private Double endPercentage;
    private Integer verticesBefore;
    private Integer verticesAfter;
    private String error;
// </editor-fold>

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

    public Double getCost() {
        return cost;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public Integer getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(Integer startIndex) {
        this.startIndex = startIndex;
    }

    public Double getStartPercentage() {
        return startPercentage;
    }

    public void setStartPercentage(Double startPercentage) {
        this.startPercentage = startPercentage;
    }

    public Integer getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(Integer endIndex) {
        this.endIndex = endIndex;
    }

    public Double getEndPercentage() {
        return endPercentage;
    }

    public void setEndPercentage(Double endPercentage) {
        this.endPercentage = endPercentage;
    }

    public String getGeometry() {
        return geometry;
    }

    public void setGeometry(String geometry) {
        this.geometry = geometry;
    }
    
    /**
     * Converts through JGeometry.toGeoJson; the argument must not be null, since the method is
     * called on it directly.
     */
    public void setGeometry(JGeometry geometry) throws IOException {
        this.geometry = geometry.toGeoJson();
    }
    
    public void setGeometry(JGeometry geometry, boolean gml, boolean geoJson) throws SQLException, IOException {
        // GML is produced only when gml is true and geoJson is false. Every other combination
        // falls through to GeoJSON, so gml=true with geoJson=true still yields GeoJSON.
        if ((geoJson == false) && (gml == true)) {
            this.geometry = GML3.to_GML3Geometry(geometry);
        } else {
            StringBuilder sb = new StringBuilder();
            // The formatter is built with Locale.US so the decimal separator does not depend on
            // the default locale, and the #.###### pattern allows up to six fraction digits.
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

    public List<Long> getLinkIds() {
        return linkIds;
    }

    public void setLinkIds(List<Long> linkIds) {
        this.linkIds = linkIds;
    }

    public List<Long> getNodeIds() {
        return nodeIds;
    }

    public void setNodeIds(List<Long> nodeIds) {
        this.nodeIds = nodeIds;
    }
}
