/* Stand-in for the vendor's oracle.spatial.network.lod.TSP: holds the tour shape flags, written for this project. */
package oracle.spatial.network.lod;

public class TSP
{
    /** OPEN* tours end at their last stop; CLOSED tours return to their first stop. */
    public enum TourFlag
    {
        OPEN, OPEN_FIXED_START, OPEN_FIXED_END, OPEN_FIXED_START_END, CLOSED
    }

    private TSP()
    {
    }
}
