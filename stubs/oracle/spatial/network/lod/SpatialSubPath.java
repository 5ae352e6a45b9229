/* Stand-in for the vendor's oracle.spatial.network.lod.SpatialSubPath: a logical sub-path with its line geometry, written for this project. */
package oracle.spatial.network.lod;

import oracle.spatial.geometry.JGeometry;

/**
 * A view of a LogicalSubPath: every getter and reverse() go to that sub-path, and the geometry
 * is built from its current state, so reversing either object later also reverses the geometry.
 */
public class SpatialSubPath extends LogicalSubPath
{
    private final LogicalSubPath subPath;
    private final NetworkIO io;

    SpatialSubPath(LogicalSubPath subPath, NetworkIO io)
    {
        this.subPath = subPath;
        this.io = io;
    }

    public LogicalPath getReferencePath()
    {
        return subPath.getReferencePath();
    }

    public int getStartLinkIndex()
    {
        return subPath.getStartLinkIndex();
    }

    public double getStartPercentage()
    {
        return subPath.getStartPercentage();
    }

    public int getEndLinkIndex()
    {
        return subPath.getEndLinkIndex();
    }

    public double getEndPercentage()
    {
        return subPath.getEndPercentage();
    }

    public double[] getCosts()
    {
        return subPath.getCosts();
    }

    public void reverse()
    {
        subPath.reverse();
    }

    /**
     * The line from the start point to the end point, or the node's point for a path without
     * links. Link geometries were read by NetworkIO.readSpatialSubPath.
     */
    public JGeometry getGeometry()
    {
        return io.subPathGeometry(subPath);
    }
}
