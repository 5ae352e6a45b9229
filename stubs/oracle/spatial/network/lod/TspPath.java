/* Stand-in for the vendor's oracle.spatial.network.lod.TspPath: a TSP stop order with its legs, written for this project. */
package oracle.spatial.network.lod;

public class TspPath
{
    private final int[] order;
    private final LogicalSubPath[] paths;

    /** paths[i] runs from stop order[i] to stop order[i + 1]. */
    public TspPath(int[] order, LogicalSubPath[] paths)
    {
        this.order = order;
        this.paths = paths;
    }

    public int[] getTspOrder()
    {
        return order;
    }

    public LogicalSubPath[] getPaths()
    {
        return paths;
    }
}
