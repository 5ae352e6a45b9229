/* Stand-in for the vendor's oracle.spatial.network.lod.LogicalPath: the node and link ids of a path with its cost, written for this project. */
package oracle.spatial.network.lod;

/**
 * A path over whole links: nodeIds has one entry more than linkIds (one node and no links for a
 * path that stays at a node). A negative link id means the link is run from its end to its start.
 */
public class LogicalPath
{
    private final long[] nodeIds;
    private final long[] linkIds;
    private final double[] costs;

    public LogicalPath(long[] nodeIds, long[] linkIds, double cost)
    {
        this.nodeIds = nodeIds;
        this.linkIds = linkIds;
        this.costs = new double[] {cost};
    }

    public long[] getNodeIds()
    {
        return nodeIds;
    }

    public long[] getLinkIds()
    {
        return linkIds;
    }

    /** One cost, the sum of the whole links' costs. */
    public double[] getCosts()
    {
        return costs;
    }

    /** Lists the path the other way round: node and link order flipped, as the project's paths do. */
    void reverse()
    {
        for (int i = 0, j = nodeIds.length - 1; i < j; i++, j--)
        {
            long t = nodeIds[i];
            nodeIds[i] = nodeIds[j];
            nodeIds[j] = t;
        }
        for (int i = 0, j = linkIds.length - 1; i < j; i++, j--)
        {
            long t = linkIds[i];
            linkIds[i] = linkIds[j];
            linkIds[j] = t;
        }
    }
}
