/*
 * Bundles one cost-specific contraction hierarchy with its link cost array and the network it came
 * from; ChPackage keeps one of these per secondary cost index and builds analysts from it. The
 * partitioned hierarchy is set after construction and stays null until then.
 */
package oracle.spatial.network.ch.rest.engine;

import oracle.spatial.network.ch.analysis.ContractionHierarchy;
import oracle.spatial.network.ch.model.Network;

public class ChNet
{
  private int costIndex;
  private ContractionHierarchy ch;
  private int[] linkCosts;
  private Network originalNetwork;
  private ContractionHierarchy partitionedCh;
  
  public ChNet(int costIndex, ContractionHierarchy ch, int[] linkCosts, Network originalNetwork)
  {
	  this.costIndex = costIndex;
	  this.ch = ch;
	  this.linkCosts = linkCosts;
	  this.originalNetwork = originalNetwork;
  }

  public int getCostIndex() {
	return costIndex;
  }

  public ContractionHierarchy getCh() {
	return ch;
  }

  public ContractionHierarchy getPartitionedCh() {
	return partitionedCh;
  }

  public void setPartitionedCh(ContractionHierarchy partitionedCh) {
	this.partitionedCh = partitionedCh;
  }

  public int[] getLinkCosts() {
	return linkCosts;
  }

  public Network getOriginalNetwork() {
	return originalNetwork;
  }
}
