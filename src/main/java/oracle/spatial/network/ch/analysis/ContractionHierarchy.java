package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.ch.model.DynamicNetwork;
import oracle.spatial.network.ch.model.Link;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.ShortcutLink;
import oracle.spatial.network.ch.model.ShortcutLinkMap;
import oracle.spatial.util.Logger;

/**
 * This class holds a contraction hierarchy. It provides references to the following:
 * <ul>
 * <li>the contracted {@link #getNetwork() network} containing original and shortcut links
 * <li>{@link #getShortcutLinkMap() map} providing information on which links were replaced with a particular shortcut link
 * <li>{@link #getNodeLevels() node levels}
 * </ul>
 *
 */
public class ContractionHierarchy {

  private static final Logger logger = Logger.getLogger(ContractionHierarchy.class.getName());

  private static final long serialVersionUID = 1L;

  private String version = null;
  private Network network;
  private ShortcutLinkMap shortcutLinkMap;
  private int[] nodeLevels;

  public ContractionHierarchy(Network network, ShortcutLinkMap shortcutLinkMap, int[] nodeLevels) {
    this.nodeLevels = nodeLevels;
    this.shortcutLinkMap = shortcutLinkMap;
    this.network = network;
  }

  /**
   * The shortcut map is read from the dynamic network's links before it is converted to a static
   * network.
   */
  ContractionHierarchy(DynamicNetwork network, int[] nodeLevels) {
    this.nodeLevels = nodeLevels;
    this.shortcutLinkMap = getShortcutLinkMap(network);
    this.network = network.toStaticNetwork();
  }

  private static ShortcutLinkMap getShortcutLinkMap(DynamicNetwork network) {
    // This total includes shortcuts, since the original link count is derived by subtracting them.
    // Example: 100 links with 30 shortcuts sizes the map as 70 and 30.
    int originalLinksCount = network.getNumberOfLinks();
    int shortcutsCount = network.getNumberOfShortcutLinks();
    ShortcutLinkMap shortcutLinkMap = new ShortcutLinkMap(originalLinksCount - shortcutsCount,
        shortcutsCount);

    for (int i = 0; i < originalLinksCount; i++) {
      Link link = network.getLinkAttributes(i);
      // process only shortcuts - ignore original links
      if (link instanceof ShortcutLink) {
        ShortcutLink sl = (ShortcutLink) link;
        // Keyed by the shortcut's link ID; it records the contracted node and the two links the
        // shortcut replaces.
        shortcutLinkMap.put(i, sl.getContractedNodeId(), sl.getContractedLinkId1(),
            sl.getContractedLinkId2());
      }
    }
    return shortcutLinkMap;
  }

  public Network getNetwork() {
    return network;
  }

  public ShortcutLinkMap getShortcutLinkMap() {
    return shortcutLinkMap;
  }

  public int[] getNodeLevels() {
    return nodeLevels;
  }

  /**
   * Returns the contracted nodes ordered by their level in ascending order, which is the order of contraction of nodes. This method
   * performs additional computation and memory allocation for each invocation.
   * 
   * @return a list of node ids, ordered by their contraction level, i.e. the nodeId in index 0 of
   * the returned array has the smallest contraction level.
   */
  public int[] getNodeOrder() {

    // The highest level fixes the result length, and nodes at exactly that level are left out.
    // Example: levels [2,0,1] give [1,2].
    int nodesCount = -1;
    for (int i = 0; i < nodeLevels.length; i++) {
      if (nodeLevels[i] > nodesCount) {
        nodesCount = nodeLevels[i];
      }
    }

    int nodeOrder[] = new int[nodesCount];
    for (int i = 0; i < nodeLevels.length; i++) {
      // Each level below the maximum should belong to exactly one node. A repeated level keeps the
      // last node; an unused level leaves 0 in that slot.
      if (nodeLevels[i] < nodesCount) {
        nodeOrder[nodeLevels[i]] = i;
      }
    }

    return nodeOrder;
  }

}
