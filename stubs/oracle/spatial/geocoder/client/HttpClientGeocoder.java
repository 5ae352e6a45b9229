/*
 * Stand-in for the vendor's HTTP geocoder client, written for this project: instead of asking a
 * geocoding server it matches addresses against street reference data read from the given URL
 * (a text file with lines "link id,street name,x1 y1 x2 y2 ...", '#' lines and a header skipped).
 */
package oracle.spatial.geocoder.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import oracle.spatial.geocoder.common.LBSException;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.util.AffineTransformation;
import org.locationtech.jts.linearref.LengthLocationMap;
import org.locationtech.jts.linearref.LinearLocation;
import org.locationtech.jts.linearref.LocationIndexedLine;

public class HttpClientGeocoder {

    private static final GeometryFactory FACTORY = new GeometryFactory();

    private final String url;
    private List<Street> streets;

    public HttpClientGeocoder(String url, String proxyHost, int proxyPort) {
        this.url = url;
    }

    /**
     * One candidate list per input, in input order: coordinates give the nearest link, a street
     * gives every link carrying that name (at its midpoint); no match gives an empty list.
     */
    public ArrayList<ArrayList<GeocoderAddress>> batchGeocode(ArrayList<GeocoderAddress> addresses)
            throws LBSException {
        List<Street> data = streets();
        ArrayList<ArrayList<GeocoderAddress>> result = new ArrayList<>();
        for (GeocoderAddress address : addresses) {
            ArrayList<GeocoderAddress> matches = new ArrayList<>();
            if (address.getStreet() != null) {
                for (Street street : data) {
                    if (street.name.equalsIgnoreCase(address.getStreet().trim())) {
                        matches.add(match(street.linkId, 0.5, 'R'));
                    }
                }
            } else if (!Double.isNaN(address.getX()) && !Double.isNaN(address.getY())) {
                matches.add(nearest(data, address.getX(), address.getY()));
            }
            result.add(matches);
        }
        return result;
    }

    /**
     * The nearest link, the percent along it from its start and the side of its direction the
     * point lies on, measured with longitudes scaled by cos(latitude) of the point.
     */
    private static GeocoderAddress nearest(List<Street> data, double x, double y) {
        AffineTransformation scale = AffineTransformation.scaleInstance(Math.cos(Math.toRadians(y)), 1);
        Point p = (Point) scale.transform(FACTORY.createPoint(new Coordinate(x, y)));
        Street nearest = null;
        LineString nearestLine = null;
        double best = Double.POSITIVE_INFINITY;
        for (Street street : data) {
            LineString line = (LineString) scale.transform(street.line);
            double d = line.distance(p);
            if (d < best) {
                best = d;
                nearest = street;
                nearestLine = line;
            }
        }
        LinearLocation at = new LocationIndexedLine(nearestLine).project(p.getCoordinate());
        double length = nearestLine.getLength();
        double percent = length == 0 ? 0 : LengthLocationMap.getLength(nearestLine, at) / length;
        int side = at.getSegment(nearestLine).orientationIndex(p.getCoordinate());
        return match(nearest.linkId, percent, side == Orientation.LEFT ? 'L' : 'R');
    }

    private static GeocoderAddress match(long linkId, double percent, char side) {
        GeocoderAddress m = new GeocoderAddress();
        m.setMatch(linkId, percent, side);
        return m;
    }

    private synchronized List<Street> streets() throws LBSException {
        if (streets != null) {
            return streets;
        }
        List<Street> list = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || !Character.isDigit(line.charAt(0))) {
                    continue;
                }
                String[] fields = line.split(",", 3);
                String[] ords = fields[2].trim().split("\\s+");
                Coordinate[] coords = new Coordinate[ords.length / 2];
                for (int i = 0; i < coords.length; i++) {
                    coords[i] = new Coordinate(Double.parseDouble(ords[2 * i]), Double.parseDouble(ords[2 * i + 1]));
                }
                list.add(new Street(Long.parseLong(fields[0].trim()), fields[1].trim(),
                        FACTORY.createLineString(coords)));
            }
        } catch (IOException | RuntimeException e) {
            throw new LBSException("Cannot read the street reference data at " + url, e);
        }
        if (list.isEmpty()) {
            throw new LBSException("No street reference data at " + url);
        }
        streets = list;
        return streets;
    }

    private static final class Street {
        final long linkId;
        final String name;
        final LineString line;

        Street(long linkId, String name, LineString line) {
            this.linkId = linkId;
            this.name = name;
            this.line = line;
        }
    }
}
