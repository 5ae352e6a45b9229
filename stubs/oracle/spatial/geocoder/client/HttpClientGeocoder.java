/*
 * Stand-in for the vendor's HTTP geocoder client, written for this project. Placeholder until the
 * working replacement lands.
 */
package oracle.spatial.geocoder.client;

import java.util.ArrayList;

import oracle.spatial.geocoder.common.LBSException;

public class HttpClientGeocoder {

    private final String url;

    public HttpClientGeocoder(String url, String proxyHost, int proxyPort) {
        this.url = url;
    }

    public ArrayList<ArrayList<GeocoderAddress>> batchGeocode(ArrayList<GeocoderAddress> addresses)
            throws LBSException {
        throw new LBSException("No geocoder available at " + url);
    }
}
