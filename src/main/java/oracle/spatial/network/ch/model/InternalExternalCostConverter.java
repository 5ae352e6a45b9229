/*
 * Converts costs between external double values and internal integer values, both ways.
 */
package oracle.spatial.network.ch.model;

public interface InternalExternalCostConverter
{
   int externalToInternalCost(double externalCost);
   double internalToExternalCost(int internalCost);
}
