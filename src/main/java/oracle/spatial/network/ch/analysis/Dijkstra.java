package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.ShortcutLinkMap;
import oracle.spatial.network.util.IdentifiableBinaryHeap;
import oracle.spatial.util.Logger;

/**
 * An implementation of <code>Bfs</code> that finds shortest paths using 
 * the Dijkstra algorithm.
 * 
 */
class Dijkstra extends Bfs
{
  private static final Logger logger = 
    Logger.getLogger(Dijkstra.class.getName());

  /**
   * Default constructor.
   */
  public Dijkstra()
  {
    super();
  }
  
  /**
   * Constructs a Dijkstra object using the specified parameters.
   * 
   * @param network The input spatial network.
   * @param shortcutLinkMap The map of shortcut links to their two component 
   *   link IDs.
   * @param searchDirection The direction to search (forward, backward).
   * @param pqInitialCapacity The initial capacity of the priority queue.
   */
  public Dijkstra(Network network, 
                  ShortcutLinkMap shortcutLinkMap,
                  Direction searchDirection,
                  int depthBound,
                  int costBound,
                  int searchSpaceBound,
                  int pqInitialCapacity)
  {
    // The only addition to Bfs is the queue, a binary heap with initial capacity
    // pqInitialCapacity. depthBound, costBound and searchSpaceBound are passed through unchanged.
    super(network, shortcutLinkMap, searchDirection, depthBound, costBound, 
          searchSpaceBound, new IdentifiableBinaryHeap(pqInitialCapacity));
  }
}
