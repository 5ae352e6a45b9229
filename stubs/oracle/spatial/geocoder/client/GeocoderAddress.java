/*
 * Stand-in for the vendor's geocoder address, written for this project: the input (a street with
 * its last line, or coordinates) and, once matched, the network link it lies on.
 */
package oracle.spatial.geocoder.client;

public class GeocoderAddress {

    private String street;
    private String lastLine;
    private double x = Double.NaN;
    private double y = Double.NaN;
    private long edgeId;
    private double percent;
    private char side = 'R';

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setLastLine(String lastLine) {
        this.lastLine = lastLine;
    }

    public void setCoordinates(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public long getEdgeId() {
        return edgeId;
    }

    public double getPercent() {
        return percent;
    }

    public char getSide() {
        return side;
    }

    void setMatch(long edgeId, double percent, char side) {
        this.edgeId = edgeId;
        this.percent = percent;
        this.side = side;
    }
}
