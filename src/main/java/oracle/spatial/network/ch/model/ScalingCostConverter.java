/*
 * Converts external double costs to internal ints by scaling and rounding, and back by dividing.
 * With factor 10, 3.14 becomes 31 and returns as 3.1. Positive infinity and Integer.MAX_VALUE map
 * to each other.
 */
package oracle.spatial.network.ch.model;

public class ScalingCostConverter implements InternalExternalCostConverter{
	private double scaleFactor = 10d;
	public ScalingCostConverter(double scaleFactor) {
		this.scaleFactor = scaleFactor;
	}
	
	@Override
	public int externalToInternalCost(double cost) {
		return cost == Double.POSITIVE_INFINITY ? Integer.MAX_VALUE : (int)(Math.round(cost * this.scaleFactor));
	}

	@Override
	public double internalToExternalCost(int cost) {
		return cost == Integer.MAX_VALUE ? Double.POSITIVE_INFINITY : ((double)cost / this.scaleFactor);
	}

}
