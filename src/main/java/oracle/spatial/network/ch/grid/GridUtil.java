package oracle.spatial.network.ch.grid;

class GridUtil {
	/**
	 * calculate redian between two line string
	 * @param line1
	 * @param line2
	 * @return
	 */
	protected static double redianBetweenTwoLinestring(double[] line1, double[] line2){
		// Angle of each segment from (x0,y0) to (x1,y1); atan2 gives (-π, π], so the difference
		// ranges over (-2π, 2π).
		double rad1=Math.atan2(line1[3]-line1[1], line1[2]-line1[0]);
		double rad2=Math.atan2(line2[3]-line2[1], line2[2]-line2[0]);
		return rad1-rad2;
	}

	/**
	 * Law of cosines, get length of opposite edge of triangle/
	 * @param l1
	 * 			length of side 1
	 * @param l2
	 * 			length of side 2
	 * @param rad
	 * 			redian between side 1 and side 2
	 * @return
	 */
	protected static double oppositeDistance(double l1, double l2, double rad){
		// Example: l1=3, l2=4, rad=π/2 gives sqrt(9+16-0)=5.
		return Math.sqrt(Math.pow(l1, 2)+Math.pow(l2, 2)-2*l1*l2*Math.cos(rad));
	}



	/**
	 * get estimated value
	 * @param c0
	 * 			y-intercept
	 * @param c1
	 * 			slop
	 * @param rad
	 * 			redian - x coordinate of dot on the line
	 * @return
	 */
	protected static double estimate(double c0, double c1, double rad) {
		double estimated = c0+c1*Math.cos(rad);
		//value out of range, fall back to 1
		if(estimated <= 0 ){
			estimated = 1;
		}
		return estimated;
	}
}
