/*
 * Request body for a cost matrix between a start side and an end side. Each side can be given in
 * three forms: PointOnNet entries, Location entries or PointOnNets entries. Every list stays null
 * unless set. The class neither picks a form nor checks that start and end use the same one, so
 * the code that reads the request decides which lists to use.
 */
package oracle.spatial.network.ch.rest.models.costmatrix;

import java.util.List;

import oracle.spatial.network.ch.rest.models.Location;
import oracle.spatial.network.ch.rest.models.PointOnNet;
import oracle.spatial.network.ch.rest.models.PointOnNets;

public class CostMatrixRequest {
    
    private List<PointOnNet> startPoint;
    private List<PointOnNet> endPoint;
    private List<Location> startLocation;
    private List<Location> endLocation;
    
    /**
     * Lists holding one PointOnNets per entry, alongside the single-point and location lists
     * above.
     */
    private List<PointOnNets> startPoints;
    private List<PointOnNets> endPoints;

    public List<PointOnNet> getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(List<PointOnNet> startPoint) {
        this.startPoint = startPoint;
    }

    public List<PointOnNet> getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(List<PointOnNet> endPoint) {
        this.endPoint = endPoint;
    }

    public List<Location> getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(List<Location> startLocation) {
        this.startLocation = startLocation;
    }

    public List<Location> getEndLocation() {
        return endLocation;
    }

    public void setEndLocation(List<Location> endLocation) {
        this.endLocation = endLocation;
    }

    public List<PointOnNets> getStartPoints() {
        return startPoints;
    }

    public void setStartPoints(List<PointOnNets> startPoints) {
        this.startPoints = startPoints;
    }

    public List<PointOnNets> getEndPoints() {
        return endPoints;
    }

    public void setEndPoints(List<PointOnNets> endPoints) {
        this.endPoints = endPoints;
    }
    
}
