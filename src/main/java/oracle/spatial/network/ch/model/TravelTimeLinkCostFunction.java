/*
 * Computes a link's cost as distance divided by speed limit, read as BigDecimal values from two
 * named columns of the link's data map. getUserDataColumns names those two columns.
 */
package oracle.spatial.network.ch.model;

import java.math.BigDecimal;
import java.util.Map;

public class TravelTimeLinkCostFunction implements LinkCostFunction{
  
  private String distanceColumnName;
  private String speedLimitColumnName;
  public TravelTimeLinkCostFunction(final String distanceColumnName, final String speedLimitColumnName) {
    this.distanceColumnName = distanceColumnName;
    this.speedLimitColumnName = speedLimitColumnName;
  }
  
  @Override
  public double getLinkCost(final Map<String, Object> linkData) {
    // A missing key gives null and a NullPointerException, and a value of another type fails the
    // cast. Because the division is done in double, 1000 / 50 gives 20, and a positive distance
    // over a zero speed gives infinity.
    final BigDecimal distance = (BigDecimal)linkData.get(this.distanceColumnName); 
    final BigDecimal speedLimit = (BigDecimal)linkData.get(this.speedLimitColumnName);
    return distance.doubleValue() / speedLimit.doubleValue();
  }

  @Override
  public String[] getUserDataColumns() {
   return new String[] {distanceColumnName, speedLimitColumnName};
  }

}
