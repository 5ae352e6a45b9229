/*
 * Holds one place on the network in one of three forms: a point on the network, a geographic
 * coordinate or a street address. toString shows whichever form is set first in that order.
 */
package oracle.spatial.network.ch.rest.models;

public class Location
{
    private PointOnNet pointOnNet;
    private GeoLocation geoLocation;
    private String streetAddress;

    public PointOnNet getPointOnNet()
    {
        return pointOnNet;
    }

    public void setPointOnNet(PointOnNet pointOnNet)
    {
        this.pointOnNet = pointOnNet;
    }

    public GeoLocation getGeoLocation()
    {
        return geoLocation;
    }

    public void setGeoLocation(GeoLocation geoLocation)
    {
        this.geoLocation = geoLocation;
    }

    public String getStreetAddress()
    {
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress)
    {
        this.streetAddress = streetAddress;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        // Precedence is pointOnNet, then geoLocation, then a non-empty streetAddress, and if none
        // applies the result is an empty string. A point with a node id prints only that id. A
        // point without one prints as linkId@percentage, so link 7 at percentage 40 gives "7@40".
        // A coordinate prints longitude first, then a comma, then latitude.
        if (pointOnNet != null)
        {
            if (pointOnNet.getNodeId() != null)
            {
                sb.append(pointOnNet.getNodeId());
            }
            else
            {
                sb.append(pointOnNet.getLinkId()).append("@").append(pointOnNet.getPercentage());
            }
        }
        else if (geoLocation != null)
        {
            sb.append(geoLocation.getLongitude()).append(",").append(geoLocation.getLatitude());
        }
        else if (streetAddress != null && streetAddress.length() != 0)
        {
            sb.append(streetAddress);
        }

        return sb.toString();
    }
}
