/* Stand-in for the vendor's oracle.spatial.network.lod.LogicalSubPath: the part of a reference path between two points, written for this project. */
package oracle.spatial.network.lod;

/**
 * The sub-path starts at getStartPercentage() along the link at getStartLinkIndex() of the
 * reference path and ends at getEndPercentage() along the link at getEndLinkIndex(); percentages
 * are fractions from the start of the link as it is run. A reference path without links has
 * indexes 0 and percentages 0.
 */
public class LogicalSubPath
{
    private LogicalPath path;
    private int startIndex;
    private double startPercentage;
    private int endIndex;
    private double endPercentage;
    private double[] costs;

    public LogicalSubPath(LogicalPath path, int startIndex, double startPercentage, int endIndex,
            double endPercentage, double cost)
    {
        this.path = path;
        this.startIndex = startIndex;
        this.startPercentage = startPercentage;
        this.endIndex = endIndex;
        this.endPercentage = endPercentage;
        this.costs = new double[] {cost};
    }

    /** For views (SpatialSubPath) that delegate every getter. */
    protected LogicalSubPath()
    {
    }

    public LogicalPath getReferencePath()
    {
        return path;
    }

    public int getStartLinkIndex()
    {
        return startIndex;
    }

    public double getStartPercentage()
    {
        return startPercentage;
    }

    public int getEndLinkIndex()
    {
        return endIndex;
    }

    public double getEndPercentage()
    {
        return endPercentage;
    }

    /** One cost: the sub-path's own cost, partial links counted by their covered part. */
    public double[] getCosts()
    {
        return costs;
    }

    /**
     * Reverses this sub-path and its reference path in place: the route is then run from the old
     * end to the old start, over the same links negated (see LogicalPath), at the same cost.
     */
    public void reverse()
    {
        int n = path.getLinkIds().length;
        path.reverse();
        if (n == 0)
        {
            return;
        }
        int oldStart = startIndex;
        double oldStartPct = startPercentage;
        startIndex = n - 1 - endIndex;
        startPercentage = 1 - endPercentage;
        endIndex = n - 1 - oldStart;
        endPercentage = 1 - oldStartPct;
    }
}
