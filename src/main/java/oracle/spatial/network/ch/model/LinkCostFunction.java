/*
 * Turns a link's named column values into a double cost and lists the user data columns it needs.
 */
package oracle.spatial.network.ch.model;

import java.util.Map;

public interface LinkCostFunction {
	double getLinkCost(Map<String,Object> linkValues);
	String[] getUserDataColumns();
}
