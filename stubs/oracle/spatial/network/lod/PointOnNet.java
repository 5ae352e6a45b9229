/* Stand-in for the vendor's oracle.spatial.network.lod.PointOnNet: a node, or a link with the fraction along it from the link's start, written for this project. */
package oracle.spatial.network.lod;

/**
 * A negative link id names the link run backwards (its twin); the percentage is then measured
 * from the twin's start, i.e. from the original link's end.
 */
public class PointOnNet
{
    private final long id;
    private final double percentage;
    private final boolean isNode;

    public PointOnNet(long nodeId)
    {
        this.id = nodeId;
        this.percentage = 0;
        this.isNode = true;
    }

    public PointOnNet(long linkId, double percentage)
    {
        this.id = linkId;
        this.percentage = percentage;
        this.isNode = false;
    }

    public boolean isNode()
    {
        return isNode;
    }

    public boolean isPointOnLink()
    {
        return !isNode;
    }

    public long getNodeId()
    {
        return id;
    }

    public long getLinkId()
    {
        return id;
    }

    public double getPercentage()
    {
        return percentage;
    }
}
