/*
 * Finds shortest and alternative paths between sets of start and end search infos. A shortest-path
 * query first tries answers built from the infos alone: a common node at cost 0, a shared link, or
 * a node both sides reach with at most one link each. It then alternates expansions between the
 * two searches, always taking the cheaper queue head, and offers every meeting to updateBestPath.
 * It stops once the next node costs at least bestCost. preparePath turns the winning pair into a
 * Path by appending the reversed backward path to the forward one. Alternative-path queries queue
 * every meeting within costBound in a heap and drain it in batches, filtered by overlap.
 */
package oracle.spatial.network.ch.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ch.model.LinkIterator;
import oracle.spatial.network.ch.model.LinkIteratorForNode;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.ch.model.PathImpl;
import oracle.spatial.network.ch.model.ShortcutLinkMap;
import oracle.spatial.network.util.BinaryHeap;
import oracle.spatial.network.util.IntArrayList;
import oracle.spatial.network.util.IntHashSet;
import oracle.spatial.network.util.PriorityQueue;
import oracle.spatial.util.Logger;

/**
 * Bidirectional search: a forward search from the start infos and a reverse-direction search from
 * the end infos meet at shared nodes. bestPath and bestCost keep the cheapest meeting.
 * shortestPath and shortestPathCost reset bestCost and bestPath; other queries on the same
 * instance start from the previous results.
 */
class BidirectionalBfs implements ShortestPathAlgorithm, AlternativePathsAlgorithm {
	private static final Logger logger = Logger.getLogger(BidirectionalBfs.class.getName());

	/**
	 * Meetings that cost more than this are not queued as alternatives. When this class builds the
	 * searches itself, the same bound is also passed to both of them.
	 */
	int costBound = Integer.MAX_VALUE;
	// max percent of overlap between any two alternative paths
	double maxSimilarity = 0.5;

	/**
	 * fs searches from the start infos in the query direction, and bs searches from the end infos
	 * in the reverse direction. Expansions tell them apart only by comparing directions.
	 */
	protected Bfs fs, bs;

	/**
	 * Cost of bestPath, or Integer.MAX_VALUE before any meeting. It also ends the search: once the
	 * cheapest queued node reaches it, findShortestPathPair returns.
	 */
	int bestCost = Integer.MAX_VALUE;
	PathToNodePair bestPath = null;
	/**
	 * Stays null until alternativePaths() runs; while it is null, updateBestPath records only the
	 * best meeting. Once set, it stays set for later queries on this instance.
	 */
	PriorityQueue<PathToNodePair> alternativePaths = null;

	// Min priority in queue, or -1 if no path in that direction
	int fMinCost = -1;
	int bMinCost = -1;

	/**
	 * Leaves fs and bs null, so a subclass must assign them before any query.
	 */
	protected BidirectionalBfs() {
	}

	/**
	 * Both searches get the same bounds. For a FORWARD query, bs walks links backward from the end
	 * infos.
	 */
	public BidirectionalBfs(Network network, ShortcutLinkMap shortcutLinkMap, Direction direction, int depthBound,
			int costBound, int searchSpaceBound, int expectedPathDepth) {
		this.costBound = costBound;
		fs = new Dijkstra(network, shortcutLinkMap, direction, depthBound, costBound, searchSpaceBound,
				expectedPathDepth);
		bs = new Dijkstra(network, shortcutLinkMap, direction.getReverseDirection(), depthBound, costBound,
				searchSpaceBound, expectedPathDepth);
	}

	/**
	 * The searches are used as given; their directions are not checked here.
	 */
	public BidirectionalBfs(Bfs fs, Bfs bs, int costBound) {
		this.fs = fs;
		this.bs = bs;
		this.costBound = costBound;
	}

	public void setMaxSimilarity(double pct) {
		maxSimilarity = pct;
	}

	/**
	 * Looks the link up and returns the node it is entered from: its start node for FORWARD,
	 * otherwise its end node. Throws InternalError when the id is not in the network.
	 */
	private static int getPrevNodeId(int prevLinkId, Network network, Direction direction) {
		LinkIterator it = network.newLinkIterator();
		it.setLinkId(prevLinkId);
		if (!it.next()) {
			throw new InternalError("Link with internal ID " + prevLinkId + " does not exist!");
		}
		return (direction == Direction.FORWARD ? it.getStartNodeId() : it.getEndNodeId());
	}

	/**
	 * Check if path between at least one of the start nodes and the end nodes is
	 * just a single-node path.
	 */
	static Path findSingleNodePath(SearchNodeInfo[] sNodes, SearchNodeInfo[] eNodes, Direction direction) {
		List nodePairs = getPointsWithCommonNodes(sNodes, eNodes);
		if ((nodePairs != null) && (nodePairs.size() > 0)) {
			for (int i = 0; i < nodePairs.size(); i++) {
				SearchNodeInfoPair pair = (SearchNodeInfoPair) nodePairs.get(i);
				// A pair counts only when both infos report isNode. The first such pair returns a
				// one-node path of cost 0, so the remaining pairs are never examined.
				if (!(pair.startNode.isNode() && pair.endNode.isNode())) {
					continue;
				}
				int nodeId = pair.startNode.getNodeId();
				IntArrayList nodeIdList = new IntArrayList();
				nodeIdList.add(nodeId);
				IntArrayList linkIdList = new IntArrayList();
				return new PathImpl(direction, nodeIdList, linkIdList, 0);
			}
		}
		return null;
	}

	/**
	 * Looks for a start info and an end info with the same previous link, and returns a one-link
	 * path cheaper than bestCost, or null. A pair's cost is the start's initial cost plus the
	 * end's initial cost minus the link cost. Each cheaper pair replaces the result, so the
	 * cheapest one wins.
	 */
	static Path findBetterSingleLinkPath(SearchNodeInfo[] sNodes, SearchNodeInfo[] eNodes, Network network,
			Direction direction, int bestCost) throws NetworkAnalysisException {
		int newBestCost = bestCost;
		PathImpl result = null;

		List linkPairsList = getPointsWithCommonLinks(sNodes, eNodes);
		if ((linkPairsList != null) || (linkPairsList.size() > 0)) {
			for (int i = 0; i < linkPairsList.size(); i++) {
				SearchNodeInfoPair pair = (SearchNodeInfoPair) linkPairsList.get(i);
				int costToStart = pair.startNode.getInitialCost();
				int costToEnd = pair.endNode.getInitialCost();
				int prevLinkCost = pair.startNode.getPrevLinkCost();
				// This skips pairs whose cost would fall below -2. For example, initial costs 3
				// and 4 on a link of cost 10 give -3 and are skipped.
				if (costToStart + costToEnd < prevLinkCost - 2) {
					continue;
				}

				int commonLinkId = pair.startNode.getPrevLinkId();
				int costat = costToStart + costToEnd - prevLinkCost;
				// Differences within 2 either way count as zero. For example, costs 7 and 5 on a
				// link of cost 10 give 2, which becomes 0. A kept cost is therefore 0 or above 2.
				if (costat <= 2 && costat >= -2) {
					costat = 0;
				}
				if (costat < newBestCost) {
					newBestCost = costat;
					IntArrayList newNodeList = new IntArrayList(2);
					// The path runs from the node the link is entered from, which depends on the
					// direction, to the start info's node.
					newNodeList.add(getPrevNodeId(commonLinkId, network, direction));
					newNodeList.add(pair.startNode.getNodeId());
					IntArrayList newLinkList = new IntArrayList();
					newLinkList.add(commonLinkId);
					result = new PathImpl(direction, newNodeList, newLinkList, costat);
				}
			}
		}
		return result;
	}

	/**
	 * For each start and end info at the same node, the cost is the sum of their two initial
	 * costs. The cheapest pair below bestCost becomes a path through that node with up to two
	 * links: the start's previous link into the node and the end's previous link out of it.
	 * Returns null when no pair beats bestCost.
	 */
	static Path findBetterTwoLinkPath(SearchNodeInfo[] sNodes, SearchNodeInfo[] eNodes, Network network,
			Direction direction, int bestCost) throws NetworkAnalysisException {
		int newBestCost = bestCost;
		PathImpl result = null;

		List nodePairs = getPointsWithCommonNodes(sNodes, eNodes);
		if ((nodePairs != null) || (nodePairs.size() > 0)) {
			for (int i = 0; i < nodePairs.size(); i++) {
				SearchNodeInfoPair pair = (SearchNodeInfoPair) nodePairs.get(i);

				int costToStart = pair.startNode.getInitialCost();
				int costToEnd = pair.endNode.getInitialCost();
				int startPrevLinkId = pair.startNode.getPrevLinkId();
				int endPrevLinkId = pair.endNode.getPrevLinkId();
				int costat = costToStart + costToEnd;

				if (costat < newBestCost) {
					newBestCost = costat;
					IntArrayList nodeList = new IntArrayList(3);
					IntArrayList linkList = new IntArrayList();
					// A start or end at the node itself has no previous link and adds none.
					if (!pair.startNode.isNode()) {
						nodeList.add(getPrevNodeId(startPrevLinkId, network, direction));
						linkList.add(startPrevLinkId);
					}
					nodeList.add(pair.startNode.getNodeId());
					if (!pair.endNode.isNode()) {
						// The end info's link was reached by the reverse search, so its far node
						// is looked up in the reverse direction.
						nodeList.add(getPrevNodeId(endPrevLinkId, network, direction.getReverseDirection()));
						linkList.add(endPrevLinkId);
					}
					result = new PathImpl(direction, nodeList, linkList, costat);
				}
			}
		}
		return result;
	}

	/**
	 * Compute the shortest path using Dijkstra algorithm. The path is only
	 * guaranteed to be the shortest if the metric for all links is positive. If
	 * the metric for some links is negative, then the path that is found here may
	 * not be the shortest.
	 */
	@Override
	public Path shortestPath(SearchNodeInfo[] sNodes, SearchNodeInfo[] eNodes) throws NetworkAnalysisException {
		// check if using nodes they are equal
		Path spath = findSingleNodePath(sNodes, eNodes, fs.direction);
		if (spath != null) {
			return spath;
		}
		// The reset keeps a previous query's best from cutting this search short. The one- and
		// two-link candidates then seed bestCost, so the bidirectional search can stop as soon as
		// its frontier reaches that cost.
		bestCost = Integer.MAX_VALUE;
		bestPath = null;
		Path singleLink = null;
		Path tempPath = findBetterSingleLinkPath(sNodes, eNodes, fs.network, fs.direction, bestCost);
		if (tempPath != null) {
			singleLink = tempPath;
			bestCost = tempPath.getCost();
		}
		// Receives the single-link cost as its bound, so it returns a path only when strictly
		// cheaper, and that path then replaces the single-link one.
		Path twoLink = findBetterTwoLinkPath(sNodes, eNodes, fs.network, fs.direction, bestCost);
		if (twoLink != null) {
			singleLink = twoLink;
			bestCost = twoLink.getCost();
		}
		findShortestPathPair(sNodes, eNodes);
		if (bestPath != null) {
			Path path = preparePath(bestPath.forwardNode, bestPath.backwardNode, bestPath.connectorNodeCost,
					fs.network, fs.shortcutLinkMap, fs.getDirection());
			// On equal cost the trivial path is returned, because the test is >=.
			if ((singleLink != null) && (path.getCost() >= singleLink.getCost())) {
				return singleLink;
			}
			return path;
		}
		return singleLink;
	}

	/**
	 * Runs the same steps as shortestPath but returns only a cost: 0 for a shared node, and
	 * Integer.MAX_VALUE when neither the trivial candidates nor the search found a path.
	 */
	@Override
	public int shortestPathCost(SearchNodeInfo[] sNodes, SearchNodeInfo[] eNodes) throws NetworkAnalysisException {
		// check if using nodes they are equal
		Path spath = findSingleNodePath(sNodes, eNodes, fs.direction);
		if (spath != null) {
			return 0;
		}
		bestCost = Integer.MAX_VALUE;
		bestPath = null;
		Path singleLink = null;
		Path tempPath = findBetterSingleLinkPath(sNodes, eNodes, fs.network, fs.direction, bestCost);
		if (tempPath != null) {
			bestCost = tempPath.getCost();
			singleLink = tempPath;
		}
		Path twoLink = findBetterTwoLinkPath(sNodes, eNodes, fs.network, fs.direction, bestCost);
		if (twoLink != null) {
			bestCost = twoLink.getCost();
			singleLink = twoLink;
		}
		findShortestPathPair(sNodes, eNodes);
		if (bestPath != null) {
			Path tempShortestPath = preparePath(bestPath.forwardNode, bestPath.backwardNode, bestPath.connectorNodeCost,
					fs.network, fs.shortcutLinkMap, fs.getDirection());
			if ((singleLink != null) && (tempShortestPath.getCost() >= singleLink.getCost())) {
				return singleLink.getCost();
			}
			return tempShortestPath.getCost();
		} else if (singleLink == null) {
			// Integer.MAX_VALUE stands for no path, as in Bfs.
			return Integer.MAX_VALUE;
		} else {
			return singleLink.getCost();
		}
	}

	/**
	 * Runs the bidirectional search and records the best path pair found in
	 * bestPath and its cost in bestCost.
	 */
	public void findShortestPathPair(SearchNodeInfo[] sNodes, SearchNodeInfo[] eNodes) throws NetworkAnalysisException {
		long startedAt = System.currentTimeMillis();

		try {
			// Both searches are re-initialised on every call, but bestCost and bestPath are not,
			// so the caller must reset or seed them first.
			fs.initSingleSearch(sNodes);
			bs.initSingleSearch(eNodes);
			// Do the actual bidirectional search
			int expansions = 0;
			while (true) {
				// Picks the side whose queue head is cheaper. When both queues are empty, the loop
				// ends.
				Bfs bfs = getNextNodeToExpand();
				PathToNode currPathNode = null;
				if (bfs != null) {
					currPathNode = bfs.getNextNodeToExpand();
				}
				if (currPathNode == null) {
					break;
				}
				// Costs only grow as nodes are expanded, so a head at or above bestCost ends the
				// search. A bestCost seeded from a trivial path can end it before any expansion.
				if (currPathNode.getCost() >= bestCost) {
					// bestPath complete.
					logger.debug("Number of expansions: " + expansions);
					logger.info("Time to find shortest path pair: " + (System.currentTimeMillis() - startedAt) + "ms");
					return;
				}
				expansions++;
				// Relies on fs and bs having different directions; the chosen side is identified
				// only by its direction.
				if (bfs.getDirection() == fs.getDirection()) {
					expandForward(currPathNode);
				} else {
					expandBackward(currPathNode);
				}
			}
			// Reached only when both queues ran dry. The log message reads element 0 of each info
			// array.
			if (bestPath == null) {
				logger.info(new StringBuilder().append("No path found from Node ").append(sNodes[0].getNodeId())
						.append(" to Node ").append(eNodes[0].getNodeId()).append(". Number of expansions is ")
						.append(expansions).toString());
			}
		} catch (NetworkAccessException ne) {
			throw new NetworkAnalysisException(ne);
		}
	}

	/**
	 * Pops nodes from fs, then from bs, until each returns the node of the first common pair. It
	 * records those two paths as bestPath, with that node's own cost as the connector, and sets
	 * bestCost to 0.
	 */
	private void findCommonNodePathPair(List<SearchNodeInfoPair> commonNodes) {
		PathToNode pnode;
		int connectorNodeId = commonNodes.get(0).startNode.getNodeId();

		// skim more the queues until we find the common node
		while (true) {
			PathToNode currPathNode = fs.getNextNodeToExpand();
			if ((currPathNode != null) && (currPathNode.getId() == connectorNodeId)) {
				pnode = currPathNode;
				break;
			}
		}

		PathToNode oPathNode;
		while (true) {
			PathToNode currPathNode = bs.getNextNodeToExpand();
			if ((currPathNode != null) && (currPathNode.getId() == connectorNodeId)) {
				oPathNode = currPathNode;
				break;
			}
		}

		int connectorNodeCost;
		fs.nodeIterator.setNodeId(connectorNodeId);
		fs.nodeIterator.next();
		connectorNodeCost = fs.nodeIterator.getCost();

		bestPath = new PathToNodePair(pnode, oPathNode, connectorNodeCost);
		bestCost = 0;
	}

	/**
	 * @param forwardNode       End of the path found by the forward search
	 * @param backwardNode      End of the path found by the backward search
	 * @param connectorNodeCost Cost of the node joining the two paths
	 * @param network           The network
	 * @param shortcutLinks     The list of links which are shortcuts to multiple
	 *                          links
	 * @param direction2        Direction of the forward search
	 */
	public static Path preparePath(PathToNode forwardNode, PathToNode backwardNode, int connectorNodeCost,
			Network network, ShortcutLinkMap shortcutLinks, Direction direction2) {
		Direction direction = direction2;

		long start = System.currentTimeMillis();

		// Two zero-depth paths have no links to join, so the result is the shared node alone at
		// cost 0.
		if ((forwardNode.getDepth() == 0) && (backwardNode.getDepth() == 0)) {
			return prepareSingleNodePath(forwardNode.getId(), direction);
		}

		// The forward path ends at the meeting point. The backward path is built in the reverse
		// direction, turned around with getEquivalentReversePath, and appended with
		// connectorNodeCost added to the total.
		Path result = Bfs.preparePath(forwardNode, null, network, shortcutLinks, direction);

		result.append(Bfs.preparePath(backwardNode, null, network, shortcutLinks, direction.getReverseDirection())
				.getEquivalentReversePath(), connectorNodeCost);

		logger.info("Time to prepare path: " + (System.currentTimeMillis() - start) + "ms");

		return result;
	}

	protected static Path prepareSingleNodePath(int commonNodeId, Direction direction) {
		IntArrayList nodeIdList = new IntArrayList();
		nodeIdList.add(commonNodeId);
		IntArrayList linkIdList = new IntArrayList();
		return new PathImpl(direction, nodeIdList, linkIdList, 0);
	}

	/**
	 * The total is forward cost plus backward cost plus connector cost; for example, 12 + 9 + 1 =
	 * 22. It replaces the best only when strictly lower, so an equal-cost later meeting keeps the
	 * earlier path. Separately, during an alternative-path query every meeting up to costBound is
	 * queued, even ones worse than the best.
	 */
	protected void updateBestPath(PathToNode forwardPath, PathToNode backwardPath, int connectorNodeCost) {
		int newBestCost = forwardPath.getCost() + backwardPath.getCost() + connectorNodeCost;
		if (newBestCost < bestCost) {
			bestPath = new PathToNodePair(forwardPath, backwardPath, connectorNodeCost);
			bestCost = newBestCost;
		}
		if ((alternativePaths != null) && (newBestCost <= costBound))
			alternativePaths.insert(new PathToNodePair(forwardPath, backwardPath, connectorNodeCost));
	}

	/**
	 * Relaxes each outgoing link of the node in fs. Whenever relax reports an improved path to a
	 * neighbour that bs has already visited, the pair is offered as a meeting. The connector cost
	 * passed is the cost of the node being expanded, read before the loop.
	 */
	protected void expandForward(PathToNode currPathToNode) throws NetworkAccessException {
		int nodeId = currPathToNode.getId();
		fs.logExpandedNode(nodeId, fs.getDirection());
		fs.nodeIterator.setNodeId(nodeId);
		fs.nodeIterator.next();
		int nodeCost = fs.nodeIterator.getCost();
		LinkIteratorForNode it = fs.getNextLinks(nodeId, fs.getDirection());
		while (it.next()) {
			int adjNodeId = it.getAdjacentNodeId();
			// The reverse side's visit is read before relaxing, and only a non-null result from
			// relax leads to a meeting.
			PathToNode pathToNodeInCLS = bs.getVisitedNode(adjNodeId);
			PathToNode newNearestPathFromAdjNodeId = fs.relax(currPathToNode, it, adjNodeId);
			if (newNearestPathFromAdjNodeId != null) {
				if (pathToNodeInCLS != null) {
					updateBestPath(newNearestPathFromAdjNodeId, pathToNodeInCLS, nodeCost);
				}
			}
		}
		fs.markExpandedNodes(nodeId, currPathToNode);
	}

	/**
	 * Mirrors expandForward with the roles swapped. The fs path is still passed first, so a
	 * PathToNodePair always holds the forward path and then the backward one.
	 */
	protected void expandBackward(PathToNode currPathToNode) throws NetworkAccessException {
		int nodeId = currPathToNode.getId();
		bs.logExpandedNode(nodeId, bs.getDirection());
		bs.nodeIterator.setNodeId(nodeId);
		bs.nodeIterator.next();
		int nodeCost = bs.nodeIterator.getCost();
		LinkIteratorForNode it = bs.getNextLinks(nodeId, bs.getDirection());
		while (it.next()) {
			int adjNodeId = it.getAdjacentNodeId();

			PathToNode pathToNodeInCLS = fs.getVisitedNode(adjNodeId);
			PathToNode newNearestPathFromAdjNodeId = bs.relax(currPathToNode, it, adjNodeId);
			if (newNearestPathFromAdjNodeId != null) {
				if (pathToNodeInCLS != null) {
					updateBestPath(pathToNodeInCLS, newNearestPathFromAdjNodeId, nodeCost);
				}
			}
		}
		bs.markExpandedNodes(nodeId, currPathToNode);
	}

	/**
	 * find the next node to be expanded by choosing the one with the lower cost
	 * between the two queues
	 *
	 */
	private Bfs getNextNodeToExpand() {
		PathToNode fpath = fs.findNextNodeToExpand();
		PathToNode bpath = bs.findNextNodeToExpand();

		int fcost = -1;
		int bcost = -1;
		if (fpath != null) {
			fcost = fpath.getCost();
		}
		if (bpath != null) {
			bcost = bpath.getCost();
		}

		if (fpath != null && bpath != null) {
			// Ties go to fs. The chosen side's head cost is stored in fMinCost or bMinCost.
			if (fcost <= bcost) {
				fMinCost = fcost;
				return fs;
			} else {
				bMinCost = bcost;
				return bs;
			}
		} else if (fpath != null) {
			fMinCost = fcost;
			return fs;
		} else if (bpath != null) {
			bMinCost = bcost;
			return bs;
		} else {
			return null;
		}
	}

	/**
	 * Rejects np when its overlap with any already kept path exceeds maxSimilarity. An empty list
	 * accepts anything, so the first path drained is always kept.
	 */
	private boolean isGoodAlternative(Path np, List<Path> paths) {
		for (int i = 0; i < paths.size(); i++) {
			if (percentOverlap(fs.network, paths.get(i), np) > maxSimilarity)
				return false;
		}
		return true;
	}

	/**
	 * Adds up the network cost of each link in p2 that also appears in p1, then divides by p1's
	 * total cost. For example, shared links costing 30 against a p1 costing 100 give 0.3. A link
	 * repeated in p2 is counted each time.
	 */
	private double percentOverlap(Network network, Path p1, Path p2) {
		IntHashSet p1LinksHashSet = new IntHashSet();

		for (int i = 0; i < p1.getDepth(); i++) {
			p1LinksHashSet.add(p1.getLinkId(i));
		}

		int overlapCost = 0;

		for (int i = 0; i < p2.getDepth(); i++) {
			int linkId = p2.getLinkId(i);
			if (p1LinksHashSet.contains(linkId)) {
				overlapCost += network.getLinkAttributes(linkId).getCost();

			}
		}

		double costPct = (overlapCost + 0.0) / p1.getCost();

		return costPct;
	}

	/**
	 * Drains the heap in compareTo order, builds each pair into a path, and keeps those that pass
	 * isGoodAlternative until desired paths are held or the heap returns null.
	 */
	private void addCurrentBatchToGoodPaths(List<Path> paths, int desired) {
		PathToNodePair bestSoFar = alternativePaths.deleteMin();
		while (bestSoFar != null && paths.size() < desired) {
			Path np = preparePath(bestSoFar.forwardNode, bestSoFar.backwardNode, bestSoFar.connectorNodeCost,
					fs.network, fs.shortcutLinkMap, fs.getDirection());

			if (isGoodAlternative(np, paths)) {
				paths.add(np);
			}
			bestSoFar = alternativePaths.deleteMin();
		}
	}

	/**
	 * Creating the heap here is what makes updateBestPath start queueing every meeting. Each batch
	 * is filtered by addCurrentBatchToGoodPaths, and the kept paths are returned in sorted order.
	 */
	@Override
	public Path[] alternativePaths(SearchNodeInfo[] sNodes, SearchNodeInfo[] eNodes, int desiredAlternatives)
			throws NetworkAnalysisException {
		// While importantly different alternative paths are found, do the search.
		// Every path has a cost. Minimum path has minimum cost.
		// Maximum path has length multiplier * minimum cost
		// When we reach the maximum path cost, stop the search.
		int multiplier = 3;

		// For example, 3 desired paths with maxSimilarity 0.5 give min(9, 15) = 9 queued meetings
		// before the first filtering.
		int batchSize = Math.min((int) (desiredAlternatives / maxSimilarity * 1.5), 5 * desiredAlternatives);

		alternativePaths = new BinaryHeap<PathToNodePair>();
		List<Path> newPaths = new ArrayList<Path>(desiredAlternatives);
		try {
			fs.initMultipleSearch(sNodes);
			bs.initMultipleSearch(eNodes);

			// Do the actual bidirectional search
			int expansions = 0;
			while (true) {
				Bfs bfs = getNextNodeToExpand();
				PathToNode currPathNode = null;
				if (bfs != null) {
					currPathNode = bfs.getNextNodeToExpand();
				}
				// Both queues are exhausted: whatever meetings were queued are filtered, sorted
				// and returned.
				if (currPathNode == null) {
					if (bestPath == null) {
						logger.info(new StringBuilder().append("No path found from Node ").append(sNodes[0].getNodeId())
								.append(" to Node ").append(eNodes[0].getNodeId()).append(". Number of expansions is ")
								.append(expansions).toString());
					}
					addCurrentBatchToGoodPaths(newPaths, desiredAlternatives);
					return sortPathList(newPaths);
				}

				expansions++;
				if (bfs.getDirection() == fs.getDirection()) {
					expandForward(currPathNode);
				} else {
					expandBackward(currPathNode);
				}

				// This test runs after the expansion. For example, with bestCost 40 the search
				// stops after expanding a node that costs more than 120.
				if (currPathNode.getCost() > multiplier * bestCost) {
					// we have created enough paths to go through
					addCurrentBatchToGoodPaths(newPaths, desiredAlternatives);
					break;
				}
				// A batch is filtered only once enough meetings are queued and the current node
				// costs more than bestCost.
				if (alternativePaths.size() >= batchSize && currPathNode.getCost() > bestCost) {
					if (maxSimilarity == 1.0) {
						// always take every path from now on.
						addCurrentBatchToGoodPaths(newPaths, desiredAlternatives);
						break;
					}
					addCurrentBatchToGoodPaths(newPaths, desiredAlternatives);

					if (newPaths.size() >= desiredAlternatives) {
						break;
					}
					// try the missing number of paths divided by maxSimilarity
					// in the next batch
					batchSize = (int) ((desiredAlternatives - newPaths.size()) / maxSimilarity);
				}

			}

			logger.debug("Number of expansions: " + expansions);

			// Sort the resulting alternative paths
			return sortPathList(newPaths);
		} catch (NetworkAccessException ne) {
			throw new NetworkAnalysisException(ne);
		}
	}

	/**
	 * Orders the paths by Path's natural ordering through compareTo.
	 */
	private static Path[] sortPathList(List<Path> paths) {
		Path[] pathArray = paths.toArray(new Path[0]);
		Arrays.sort(pathArray);
		return pathArray;
	}

	/**
	 * Pairs every start info with every end info that has the same previous link id, skipping
	 * start infos whose id is Integer.MIN_VALUE. One info can appear in several pairs. Returns an
	 * empty list, never null, when nothing matches.
	 */
	private static List<SearchNodeInfoPair> getPointsWithCommonLinks(SearchNodeInfo[] sNodes, SearchNodeInfo[] eNodes) {
		ArrayList result = new ArrayList();
		for (int i = 0; i < sNodes.length; i++) {
			for (int j = 0; j < eNodes.length; j++) {
				if ((sNodes[i].getPrevLinkId() != -2147483648) && (sNodes[i].getPrevLinkId() == eNodes[j].getPrevLinkId())) // same link
				{
					result.add(new SearchNodeInfoPair(sNodes[i], eNodes[j]));
				}
			}
		}
		return result;
	}

	/**
	 * Checks every start and end combination and collects those with equal node ids, grouped by
	 * start info. Returns an empty list, never null, when nothing matches.
	 */
	static List<SearchNodeInfoPair> getPointsWithCommonNodes(SearchNodeInfo[] sNodes, SearchNodeInfo[] eNodes) {
		ArrayList result = new ArrayList();
		for (int i = 0; i < sNodes.length; i++) {
			for (int j = 0; j < eNodes.length; j++) {
				if (sNodes[i].getNodeId() == eNodes[j].getNodeId()) // same node
				{
					result.add(new SearchNodeInfoPair(sNodes[i], eNodes[j]));
				}
			}
		}
		return result;
	}

	/**
	 * One meeting of the two searches: the forward path, the backward path and the connector cost
	 * that joins them.
	 */
	static class PathToNodePair implements Comparable<PathToNodePair> {
		PathToNode forwardNode;
		PathToNode backwardNode;
		int connectorNodeCost;

		PathToNodePair(PathToNode forwardNode, PathToNode backwardNode, int connectorNodeCost) {
			this.forwardNode = forwardNode;
			this.backwardNode = backwardNode;
			this.connectorNodeCost = connectorNodeCost;
		}

		/**
		 * Comparison is based ONLY on the partial cost (not including the connector
		 * node).
		 */
		@Override
		public int compareTo(PathToNodePair other) {
			return forwardNode.getCost() + backwardNode.getCost() - (other.forwardNode.getCost() + other.backwardNode.getCost());
		}

		/**
		 * Because compareTo ignores connectorNodeCost, the heap can hand out a pair whose full
		 * cost here is higher than that of a pair drained after it.
		 */
		public int getCost() {
			return forwardNode.getCost() + backwardNode.getCost() + connectorNodeCost;
		}
	}

	/**
	 * Holds a matched start info and end info for the trivial-path checks.
	 */
	private static class SearchNodeInfoPair {
		private SearchNodeInfo startNode;
		private SearchNodeInfo endNode;

		private SearchNodeInfoPair(SearchNodeInfo startNode2, SearchNodeInfo endNode2) {
			startNode = startNode2;
			endNode = endNode2;
		}
	}

}
