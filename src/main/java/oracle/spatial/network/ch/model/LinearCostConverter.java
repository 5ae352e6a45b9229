/*
 * Maps an external cost c to round(c*scale+offset) and back with (i-offset)/scale; positive
 * infinity and Integer.MAX_VALUE map to each other.
 */
package oracle.spatial.network.ch.model;

public class LinearCostConverter implements InternalExternalCostConverter
{
    private double scale = 10;
    private double offset = 0;
    
    
    public LinearCostConverter(double scale, double offset)
    {
        super();
        this.scale = scale;
        this.offset = offset;
    }


    @Override
    public int externalToInternalCost(double externalCost)
    {
        if (externalCost == Double.POSITIVE_INFINITY)
        {
            return Integer.MAX_VALUE;
        }
        else
        {
            // With scale 10 and offset 0, 2.34 becomes 23.4 and rounds to 23, which converts back
            // to 2.3, so precision finer than 1/scale is lost.
            return (int) Math.round(externalCost * scale + offset);
        }
    }

    @Override
    public double internalToExternalCost(int internalCost)
    {
        if (internalCost == Integer.MAX_VALUE)
        {
            return Double.POSITIVE_INFINITY;
        }
        else
        {
            return (internalCost - offset) / scale;
        }
    }


}
