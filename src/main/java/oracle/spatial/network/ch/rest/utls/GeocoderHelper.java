package oracle.spatial.network.ch.rest.utls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.spatial.geocoder.client.HttpClientGeocoder;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.network.analysis.PointOnNet;
import oracle.spatial.network.apps.router.RouterUtilException;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.router.engine.Network;

public class GeocoderHelper {

  private HttpClientGeocoder geocoder;

  private static final String leftHandTrafficCountries[] = { "AI", "AG", "AU",
      "BS", "BD", "BB", "BM", "BT", "BW", "VG", "BN", "KY", "CX", "CC", "CK",
      "CY", "DM", "FK", "FJ", "GD", "GG", "GY", "HK", "IN", "ID", "IE", "IM",
      "JM", "JP", "JE", "KE", "KI", "LS", "MO", "MW", "MY", "MV", "MT", "MU",
      "MS", "MZ", "NA", "NR", "NP", "NZ", "NU", "NF", "PK", "PG", "PN", "SH",
      "KN", "LC", "VC", "WS", "SC", "SG", "SB", "SO", "ZA", "GS", "LK", "SR",
      "SZ", "TH", "TL", "TK", "TO", "TT", "TC", "TV", "UG", "GB", "TZ", "VI",
      "ZM", "ZW" };

  private static Set<String> leftTrafficSet = new HashSet<String>(
      Arrays.asList(leftHandTrafficCountries));

  public GeocoderHelper(String geocoderUrl) {
    geocoder = new HttpClientGeocoder(geocoderUrl, null, -1);
    leftTrafficSet = new HashSet<String>(Arrays.asList(leftHandTrafficCountries));
  }

  public PointOnNet[] parseLocations(String[] locations) throws LBSException,
      RouterUtilException {
    return getPointOnNetArrayFromGC(parseInputLocations(locations));
  }

  public PointOnNet parseLocation(String location) throws LBSException,
      RouterUtilException {
    return getPointOnNetFromGC(this.parseInputLocations(location));
  }

  private static PointOnNet[] getPointOnNetArrayFromGC(Locations locations) {
    int numPon = locations.getPoints().length;
    PointOnNet[] points = new PointOnNet[numPon];
    oracle.spatial.network.lod.PointOnNet gcPoint;
    for (int i = 0; i < numPon; i++) {
      gcPoint = locations.getPoints()[i][0];
      if (gcPoint.isNode()) {
        points[i] = new PointOnNet(gcPoint.getNodeId());
      } else {
        points[i] = new PointOnNet(gcPoint.getLinkId(),
            (float) gcPoint.getPercentage());
      }
    }
    return points;
  }

  private static PointOnNet getPointOnNetFromGC(Locations locations) {
    oracle.spatial.network.lod.PointOnNet gcPoint = locations.getPoints()[0][0];
    if (gcPoint.isNode()) {
      return new PointOnNet(gcPoint.getNodeId());
    } else {
      return new PointOnNet(gcPoint.getLinkId(), (float) gcPoint
          .getPercentage());
    }
  }

  /**
   * Given an inputLocations string, split inputted locations into multiple
   * locations. Multiple addresses are separated by semicolons ";". Multiple
   * coordinates are separated by semicolons ";". Multiple linkId percentages
   * are separated by "+". Multiple node ids are separated by white space, "+",
   * "\r\n", "\t".
   * 
   * @param inputLocations
   *          the locations to split
   * @throws Exception
   */

  public String[] splitInputLocations(String inputLocations) throws Exception {
    int index1 = inputLocations.indexOf(',');
    int index2 = inputLocations.indexOf(';');
    if (index1 >= 0 || index2 >= 0) {
      return splitAddresses(inputLocations);
    }
    int index3 = inputLocations.indexOf('@');
    if (index3 >= 0) {
      return splitNodesOrLinks(inputLocations);
    }
    return splitNodesOrLinks(inputLocations);
  }

  // split addresses by semicolons.
  private String[] splitAddresses(String addresses) {
    ArrayList<String> list = new ArrayList<String>();
    StringTokenizer st = new StringTokenizer(addresses, ";");
    while (st.hasMoreTokens()) {
      String tok = st.nextToken();
      if (tok != null && tok.trim().length() > 0) {
        list.add(tok);
      }
    }
    return list.toArray(new String[0]);
  }

  // split,+,white tab and return string array
  private String[] splitNodesOrLinks(String locations) {
    StringTokenizer st = new StringTokenizer(locations, "+ \t\n\r");
    ArrayList<String> list = new ArrayList<String>();
    while (st.hasMoreTokens()) {
      String tok = st.nextToken();
      if (tok != null && tok.trim().length() > 0) {
        list.add(tok);
      }
    }
    return list.toArray(new String[0]);
  }

  /**
   * Parse inputted locations. Nodes or links can be specified as follows:
   * [<nodeId> [+|whitespace|\r\n]]* or [<linkId>@<percentage> [+]]* : note
   * that a space before and after an @ is not allowed. An optional "+" is
   * allowed to separate the specified nodes. Addresses contain a comma;
   * multiple addresses are separated by semicolons, for example
   * streeta,cityAB; streetn, cityAB; Or <lat> <long>[; ...]
   * 
   * 
   * @param locations
   * @return the parsed locations, or null if none are given
   * @throws LBSException
   * @throws RouterUtilException
   */
  public Locations parseInputLocations(String locations) throws LBSException,
      RouterUtilException {
    if (locations == null || locations.trim().length() == 0) {
      return null;
    } else {
      int index1 = locations.indexOf(',');
      if (index1 >= 0) {
        return parseAddresses(splitAddresses(locations));
      }
      int index2 = locations.indexOf('@');
      if (index2 >= 0) {
        String[] tmpLocations = splitNodesOrLinks(locations);
        return new Locations(toDoubleArray(parseLinkIdPercentages(tmpLocations)));
      } else {
        String[] tmpLocations = splitNodesOrLinks(locations);
        return new Locations(toDoubleArray(parseNodeIds(tmpLocations)));
      }
    }
  }

  public Locations parseInputLocations(String[] locations) throws LBSException,
      RouterUtilException {
    if (locations == null || locations.length == 0) {
      return null;
    } else {
      int index = locations[0].indexOf(',');
      if (index >= 0) {
        return parseAddresses(locations);
      }
      int index2 = locations[0].indexOf('@');
      if (index2 >= 0) {
        return new Locations(toDoubleArray(parseLinkIdPercentages(locations)));
      } else {
        return new Locations(toDoubleArray(parseNodeIds(locations)));
      }
    }
  }

  private oracle.spatial.network.lod.PointOnNet[] parseNodeIds(
      String[] locations) {
    // single request may have node1 + node3.
    long[] nodeIds = new long[locations.length];
    for (int i = 0; i < locations.length; i++) {
      String tok = locations[i];
      nodeIds[i] = Long.parseLong(tok);
    }
    oracle.spatial.network.lod.PointOnNet[] list = new oracle.spatial.network.lod.PointOnNet[nodeIds.length];
    for (int i = 0; i < list.length; i++) {
      list[i] = new oracle.spatial.network.lod.PointOnNet(nodeIds[i]);
    }
    return list;
  }

  // one request may have two or more lineIds seperated by "+"
  private oracle.spatial.network.lod.PointOnNet[] parseLinkIdPercentages(
      String[] locations) {
    int i = 0;
    oracle.spatial.network.lod.PointOnNet[] list = new oracle.spatial.network.lod.PointOnNet[locations.length];
    for (int k = 0; k < locations.length; k++) {
      String tok = locations[k];
      list[i++] = parseLinkIdPercentage(tok);
    }
    return list;
  }

  // parse a single linkId and percentage separated by the @ sign
  private oracle.spatial.network.lod.PointOnNet parseLinkIdPercentage(
      String location) {
    int index = location.indexOf('@');
    long linkId = Long.parseLong(location.substring(0, index));
    double percentage = Double.parseDouble(location.substring(index + 1));
    return new oracle.spatial.network.lod.PointOnNet(linkId, percentage);
  }

  /**
   * Geocodes the given addresses and maps them to points on network.
   * 
   * @param locations
   * @return the mapped locations
   * @throws LBSException
   * @throws RouterUtilException
   */

  private Locations parseAddresses(String[] locations) throws LBSException,
      RouterUtilException {
    ArrayList<GeocoderAddress> addressesList = new ArrayList<GeocoderAddress>();

    for (int i = 0; i < locations.length; i++) {
      addressesList.add(parseAddress(locations[i]));
    }
    ArrayList<ArrayList<GeocoderAddress>> res = geocoder
        .batchGeocode(addressesList);

    ArrayList<GeocoderAddress> addresses = new ArrayList<GeocoderAddress>();
    for (ArrayList<GeocoderAddress> arrayList : res) {
      if (arrayList != null && arrayList.size() > 0)
        addresses.add(arrayList.get(0));
      else
        throw new RouterUtilException(new IllegalArgumentException(
            "Location could not be geocoded"));
    }
    oracle.spatial.network.lod.PointOnNet[][] points = new oracle.spatial.network.lod.PointOnNet[addresses
        .size()][1];
    for (int i = 0; i < points.length; i++) {
      GeocoderAddress ga = addresses.get(i);
      if (ga.getSide() == 'L') {
        points[i][0] = new oracle.spatial.network.lod.PointOnNet(
            -1 * ga.getEdgeId(), 1 - ga.getPercent()); // negative sign marks
        // the left side address
      } else {
        points[i][0] = new oracle.spatial.network.lod.PointOnNet(
            ga.getEdgeId(), ga.getPercent());
      }
    }
    return new Locations(points);
  }

  /**
   * Parse an address or coordinates and return a GeocoderAddress. A string
   * containing a letter is parsed as a comma separated street address,
   * otherwise as coordinates.
   * 
   * @param address
   * @return the parsed address
   */
  private GeocoderAddress parseAddress(String address) {
    GeocoderAddress ga = null;
    if (this.isStreetAddress(address)) {
      ga = parseStreetAddress(address);
    } else {
      ga = parseCoordinates(address);
    }
    return ga;
  }

  // given an address, determine if it is a street address
  private boolean isStreetAddress(String address) {
    char[] chars = address.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      // a street address contains a letter
      if ('a' <= chars[i] && chars[i] <= 'z' || 'A' <= chars[i]
          && chars[i] <= 'Z') {
        return true;
      }
    }
    return false;
  }

  /**
   * Parse a comma separated street address. The first token is the street,
   * the remaining tokens form the last line.
   * 
   * @param address
   * @return the parsed address
   */
  private GeocoderAddress parseStreetAddress(String address) {
    GeocoderAddress ga = new GeocoderAddress();
    StringTokenizer st = new StringTokenizer(address, ",");
    // first token is street address of the house
    if (st.hasMoreTokens())
      ga.setStreet(st.nextToken());
    // second is the city.
    String tmpLine = null;
    if (st.hasMoreTokens())
      tmpLine = st.nextToken();
    // the third and after should be the state and country
    while (st.hasMoreTokens()) {
      tmpLine += (", " + st.nextToken());
    }
    ga.setLastLine(tmpLine);
    return ga;
  }

  /**
   * Parse coordinates separated by commas, tabs or spaces, with x first and y
   * second.
   * 
   * @param coordinates
   * @return the address holding the coordinates, or null if none are given
   */

  private GeocoderAddress parseCoordinates(String coordinates) {
    if (coordinates == null || coordinates.trim().length() == 0) {
      return null;
    }
    GeocoderAddress geocoderAddress = new GeocoderAddress();
    StringTokenizer st = new StringTokenizer(coordinates, ",\t ");
    double x = 0;
    double y = 0;
    if (st.hasMoreTokens())
      x = Double.parseDouble(st.nextToken());
    if (st.hasMoreTokens())
      y = Double.parseDouble(st.nextToken());
    geocoderAddress.setCoordinates(x, y);
    return geocoderAddress;
  }

  /**
   * Converts an array of PointOnNet to a 2D array of PointOnNets
   * 
   * @param points
   *          the points to convert
   * 
   * @return the 2D array of PointOnNets
   */

  public static oracle.spatial.network.lod.PointOnNet[][] toDoubleArray(
      oracle.spatial.network.lod.PointOnNet[] points) {
    oracle.spatial.network.lod.PointOnNet[][] p = new oracle.spatial.network.lod.PointOnNet[points.length][1];
    for (int i = 0; i < points.length; i++) {
      p[i][0] = points[i];
    }
    return p;
  }

  /**
   * Given a country, check if it has left hand traffic.
   * 
   * @param country
   *          iso code used to lookup country.
   * 
   * @return true if country is left hand traffic, else return false if right
   *         hand.
   */

  public static boolean isLeftHandTraffic(String country) {
    if (country == null || country.length() == 0) {
      // if no country, assum right hand traffic.
      return false;
    }
    if (leftTrafficSet.contains(country)) {
      return true;
    }
    return false;
  }

  /**
   * Maps an address to an addresses point on network.
   * 
   * @param address
   *          the address to compute the point for
   *          - side is left or right
   * 
   * @return an addresses point on network
   */

  public static oracle.spatial.network.lod.PointOnNet[][] addressToPointOnNet(
      ArrayList<GeocoderAddress> address, char side, String networkName,
      DbDataSource ds) throws RouterUtilException {

    DbConnection conn = null;
    try {
      conn = ds.getConnection();
      return Network.computeLoci(address, side, conn.getUnwrappedConnection(),
          networkName);
    } catch (Throwable e) {
      throw new RouterUtilException(e);
    } finally {
      // close the connection if it is not cached
      if (!ds.isConnectionCached())
        closeConnection(conn);
    }
  }

  // closes a db connections. Used when a connection is not cached.
  private static void closeConnection(DbConnection conn) {
    if (conn != null) {
      try {
        conn.close();
      } catch (Exception e) {

      }
    }
  }

  /**
   * The Locations class is a helpful class for organizing mapped Locations.
   * 
   * Each location is held as an inner PointOnNet array of the outer array.
   */

  public static class Locations {
    private oracle.spatial.network.lod.PointOnNet[][] points;

    public Locations(oracle.spatial.network.lod.PointOnNet[][] points) {
      this.points = points;
    }

    public oracle.spatial.network.lod.PointOnNet[][] getPoints() {
      return points;
    }
  }

}
