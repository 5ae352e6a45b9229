/* Stand-in for the vendor's oracle.spatial.network.util.IntRange: a mutable pair of ints, written for this project. */
package oracle.spatial.network.util;

/**
 * A mutable (low, high) pair of ints. Whether high is inclusive or exclusive is up to the caller;
 * no equality or ordering is defined.
 */
public class IntRange
{
    private int low;
    private int high;

    public IntRange(int low, int high) {
        this.low = low;
        this.high = high;
    }

    public int getLow() {
        return low;
    }

    public int getHigh() {
        return high;
    }

    public void setLow(int low) {
        this.low = low;
    }

    public void setHigh(int high) {
        this.high = high;
    }
}
