package oracle.spatial.network.ch.analysis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.model.InternalExternalCostConverter;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.LinkIterator;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.NodeIterator;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.ch.model.PathImpl;
import oracle.spatial.network.ch.model.PointOnNet;
import oracle.spatial.network.ch.model.SubPath;
import oracle.spatial.network.ch.model.SubPathImpl;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.network.util.IntArrayList;
import oracle.spatial.network.util.IntRange;
import oracle.spatial.network.util.LongArrayList;
import oracle.spatial.util.Logger;

/**
 * Utility class for analysis.
 * 
 */
public class AnalysisUtility
{
	/**
	 * Logger.
	 */
	private static final Logger logger = Logger
			.getLogger(AnalysisUtility.class.getName());

	/**
	 * Private constructor - class has only static methods and should not be
	 * instantiated.
	 */
	private AnalysisUtility()
	{
	}

	/**
	 * Adds points in a path infrastructure (depending on location of point on
	 * network) and returns search node information objects (which contain
	 * internal-level IDs).
	 * 
	 * One of the main differences from addPointsToDualNetwork below is that
	 * here the positive cost offset is added to start nodes; for destination
	 * points it will be caught up while converting array-based paths into
	 * SubPath objects.
	 * 
	 * @param relNets
	 *            Relative positions of points on network (internal).
	 * @param network
	 *            Network infrastructure.
	 * @param direction
	 *            Search direction.
	 * @return Array containing search node information objects.
	 */
	public static SearchNodeInfo[] addPointsToOriginalNetwork(PointOnNet[] relNets, Network network, Direction direction)
	{
		final int size = relNets.length;
		SearchNodeInfo[] se = new SearchNodeInfo[size];

		for (int i = 0; i < size; i++)
		{
			if (relNets[i].isNode())
			{
				se[i] = new SearchNodeInfo(relNets[i].getNodeId());
			}
			else
			{
				se[i] = addPointOnLinkToOriginalNetwork(relNets[i].getLinkId(), relNets[i].getPercentage(), network, direction);
			}
		}

		return se;
	}

	/**
	 * Adds a point in a path infrastructure (depending on location of point on
	 * network) and returns a search node information object (which contains
	 * internal-level IDs).
	 * 
	 * One of the main differences from addPointOnLinkToDualNetwork below is
	 * that here the positive cost offset is added to start nodes; for
	 * destination nodes it will be caught up while converting array-based paths
	 * into SubPath objects.
	 * 
	 * @param linkId
	 *            Internal-level link ID of the link on which the point is
	 *            located.
	 * @param percentage
	 *            Percentage at which the point is located on the link.
	 * @param network
	 *            Network infrastructure.
	 * @param direction
	 *            Search direction.
	 */
	static SearchNodeInfo addPointOnLinkToOriginalNetwork(int linkId, float percentage, Network network, Direction direction)
	{
		SearchNodeInfo searchNode = null;
		LinkIterator lit = network.newLinkIterator();
		lit.setLinkId(linkId);
		if (lit.next())
		{
			int linkCost = lit.getCost();
			if (direction == Direction.FORWARD)
			{
				// Forward search enters at the link's end node and carries the cost of the rest of
				// the link. Cost 100 at percentage 0.3 gives the end node with offset round(0.7 *
				// 100) = 70.
				searchNode = new SearchNodeInfo(lit.getEndNodeId(), Math
						.round(((1 - percentage) * linkCost)), linkId,
						linkCost, percentage);
			}
			else
			{
				// Backward search enters at the link's start node with the cost of the part before
				// the point. Cost 100 at 0.3 gives offset 30.
				searchNode = new SearchNodeInfo(lit.getStartNodeId(),
						Math.round(percentage * linkCost), linkId,
						linkCost, percentage);
			}
		}
		else
		{
			logger.error("Invalid point. Link " + linkId + " does not exist.");
		}
		// Returns null when the link does not exist. The error is only logged, so the caller's
		// array can hold null entries.
		return searchNode;
	}

	/**
	 * Adds points in a dual path infrastructure and returns search node
	 * information objects (which contain internal-level IDs).
	 * 
	 * One of the main differences from addPointsToOriginalNetwork above is that
	 * here the positive cost offset is added to end nodes; for destination
	 * points it will be caught up while converting array-based paths into
	 * SubPath objects.
	 * 
	 * @param relNets
	 *            Relative positions of points on network (internal).
	 * @param network
	 *            Network infrastructure.
	 * @param direction
	 *            Search direction.
	 * @return Array containing search node information objects.
	 */
	public static SearchNodeInfo[] addPointsToDualNetwork(PointOnNet[] relNets, Network network, Direction direction)
	{
		final int size = relNets.length;
		SearchNodeInfo[] se = new SearchNodeInfo[size];

		for (int i = 0; i < size; i++)
		{
			if (relNets[i].isNode())
			{
				se[i] = new SearchNodeInfo(relNets[i].getNodeId());
			}
			else
			{
				se[i] = addPointOnLinkToDualNetwork(relNets[i].getLinkId(), relNets[i].getPercentage(), network, direction);
			}
		}

		return se;
	}

	/**
	 * Adds a point in a dual path infrastructure and returns a search node
	 * information object (which contains internal-level IDs). In the dual
	 * network, the link ID between two nodes in the original network becomes a
	 * node. When a PointOnNet is on the path, its link ID becomes the internal
	 * ID of a node in the back-end infrastructure. In order to simulate the
	 * way the PointOnNet is positioned on the link, we will need the cost
	 * between the link's from node and the PointOnNet. Therefore, we will move
	 * the new node out from the real link. The amount of movement is exactly
	 * the cost needed from the PointOnNet to the from node in original network.
	 * 
	 * @param linkId
	 *            Internal-level link ID of the link on which the point is
	 *            located.
	 * @param percentage
	 *            Percentage at which the point is located on the link.
	 * @param network
	 *            Network infrastructure.
	 * @param direction
	 *            Search direction.
	 * @return Search node information object, or null if the link does not
	 *         exist.
	 */
	static SearchNodeInfo addPointOnLinkToDualNetwork(int linkId, float percentage, Network network, Direction direction)
	{
		SearchNodeInfo searchNode = null;
		NodeIterator nit = network.newNodeIterator();
		nit.setNodeId(linkId);

		if (nit.next())
		{
			int costFromNodeToPoint;
			int nodeCost = nit.getCost();
			if (direction == Direction.BACKWARD)
			{
				// In the dual network the point's link is itself the search node, so the offset is
				// negative and removes the part of the link the search must not pay for. Backward
				// search uses the part after the point: node cost 100 at percentage 0.25 gives
				// -75. Forward search gives -25.
				costFromNodeToPoint = -Math
						.round(nodeCost * (1 - percentage));
			}
			else
			{
				costFromNodeToPoint = -Math.round(nodeCost * percentage);
			}

			// Integer.MIN_VALUE is passed in the link ID slot. No separate link is attached, since
			// the point's link is the node itself.
			searchNode = new SearchNodeInfo(linkId, costFromNodeToPoint,
					Integer.MIN_VALUE, nodeCost, percentage);
		}
		else
		{
			logger.error("Invalid points. Link " + linkId + " does not exist.");
		}
		return searchNode;
	}

	/**
	 * Checks if all node levels (where defined, i.e. for nodes on highway path)
	 * conform to the CH criterion.
	 * 
	 * @param levels
	 *            Node levels.
	 * @param previousID
	 *            Previous node (in path).
	 * @param nextID
	 *            Next node (in path).
	 * @param hypNode
	 *            A node on the path (hypernode).
	 */
	static boolean isNodeLevelSatisfied(int[] levels, int previousID, int nextID, PathToNode hypNode)
	{
		// Node IDs outside the level array, or no levels at all, count as satisfying the
		// criterion.
		if (levels == null || previousID < 0 || previousID >= levels.length
				|| nextID < 0 || nextID >= levels.length)
		{
			// valid since the levels are undefined for these nodes
			return true;
		}

		// A non-null hypernode accepts the step whatever the levels. Otherwise the previous node's
		// level must be at least the next node's.
		return levels[previousID] >= levels[nextID] || hypNode != null;
	}

	/**
	 * Checks if all node levels (where defined, i.e. for nodes on highway path)
	 * conform to the CH criterion.
	 * 
	 * @param levels
	 *            Node levels.
	 * @param previousID
	 *            Previous node (in path).
	 * @param nextID
	 *            Next node (in path).
	 */
	static boolean isNodeLevelSatisfied(int[] levels, int previousID, int nextID)
	{
		if (levels == null || previousID < 0 || previousID >= levels.length
				|| nextID < 0 || nextID >= levels.length)
		{
			// valid since the levels are undefined for these nodes
			return true;
		}

		return levels[previousID] >= levels[nextID];
	}

	/**
	 * Converts a path retrieved from the path computation algorithm into a
	 * SubPath object.
	 * 
	 * @param thePath
	 *            Path obtained from path computation algorithm.
	 * 
	 * @param rsp
	 *            Start points (relative to network).
	 * 
	 * @param rep
	 *            End points (relative to network).
	 * 
	 * @param network
	 *            Network on which the path was computed.
	 * 
	 * @return A subPath. If the first start point is a node or lies at the
	 *         start of its link and the first end point is a node or lies at
	 *         the end of its link, a full path is returned.
	 *         <p>
	 *         A return value of null means that the input path was null (i.e. a
	 *         path was not found by the path computation algorithm).
	 */
	static SubPath pathToSubPath(Path thePath, PointOnNet[] rsp, PointOnNet[] rep, Network network)
	{
		SubPath subPath = null;

		if (thePath == null)
		{
			subPath = null;
		}
		else if ((!rsp[0].isNode() && rsp[0].getPercentage() != (thePath.getDirection() == Direction.BACKWARD ? 1.0f : 0.0f))
				|| (!rep[0].isNode() && rep[0].getPercentage() != (thePath.getDirection() == Direction.BACKWARD ? 0.0f : 1.0f)))
		{
			// the start or end point lies inside a link (a BACKWARD path runs each link from its
			// end node towards its start node)
			subPath = partialPathToSubPath(thePath, rsp, rep, network);
		}
		else
		{
			subPath = fullPathToSubPath(thePath);
		}

		return subPath;
	}

	/**
	 * Same as method above, but for a dual search path.
	 */
	static SubPath dualPathToSubPath(Path thePath, PointOnNet[] rsp, PointOnNet[] rep, Network network)
	{
		// Dual paths always take the partial conversion, whatever the point positions.
		return dualPartialPathToSubPath(thePath, rsp, rep, network);
	}

	/**
	 * Converts a full path retrieved from the path computation algorithm into a
	 * SubPath object.
	 * 
	 * @param thePath
	 *            Path obtained from path computation algorithm.
	 * @return A subPath.
	 */
	static SubPath fullPathToSubPath(Path thePath)
	{
		int startIdx = 0;
		if (thePath.getDepth() == 0)
		{
			// An empty path gets start and end index -1, since depth - 1 is also -1.
			startIdx = -1; // empty path
		}
		// A full path covers every link completely, hence percentages 0 and 1 and the path's own
		// cost.
		return new SubPathImpl(thePath, startIdx, 0.0, thePath.getDepth() - 1,
				1.0, thePath.getCost());
	}

	/**
	 * Find start point for a path, if the start point is actually a simple
	 * node, then return the point in the simple node form.
	 * 
	 * This is for the original network.
	 * 
	 */
	static PointOnNet findStartPointForPath(Path thePath, PointOnNet[] rsp, Network network)
	{
		// Check if path start point was user start point.
		for (int i = 0; i < rsp.length; i++)
		{
			if (rsp[i].isNode())
			{
				// The first matching point wins. A node point must equal the path's first node; a
				// link point matches when its link's start node is that first node. Links that
				// cannot be found are skipped instead of failing.
				if (rsp[i].getNodeId() == thePath.getNodeId(0))
				{
					return rsp[i];
				}
			}
			else
			{
				int startPointLinkId = rsp[i].getLinkId();
				LinkIterator lit = network.newLinkIterator();
				lit.setLinkId(startPointLinkId);
				if (lit.next())
				{
					if ((thePath.getDirection() == Direction.BACKWARD ? lit.getEndNodeId() : lit.getStartNodeId()) == thePath.getNodeId(0))
					{
						return rsp[i];
					}
				}
				// else do nothing i.e.
				// do not fail for points which are not used as start points
			}
		}

		return null;
	}

	/**
	 * Find end point for a path, if the end point is actually a simple node,
	 * then return the point in the simple node form.
	 * 
	 * This is for the original network.
	 * 
	 */
	static PointOnNet findEndPointForPath(Path thePath, PointOnNet[] rep, Network network)
	{
		// Check if path end point was user end point.
		for (int i = 0; i < rep.length; i++)
		{
			if (rep[i].isNode())
			{
				// The last node of a path is at index getDepth(), since a path with n links has n
				// + 1 nodes.
				if (rep[i].getNodeId() == thePath.getNodeId(thePath.getDepth()))
				{
					return rep[i];
				}
			}
			else
			{
				int endPointLinkId = rep[i].getLinkId();
				LinkIterator lit = network.newLinkIterator();
				lit.setLinkId(endPointLinkId);
				if (lit.next())
				{
					if ((thePath.getDirection() == Direction.BACKWARD ? lit.getStartNodeId() : lit.getEndNodeId()) == thePath.getNodeId(thePath
							.getDepth()))
					{
						return rep[i];
					}
				}
				// else do nothing i.e. do not fail for
				// points which are not used as end points
			}

		}

		return null;
	}

	/**
	 * Find start point for a path in a dual network. Only points lying on
	 * links are considered; a point matches if its link ID equals the ID of
	 * the first node of the dual path.
	 */
	static PointOnNet findStartPointForDualPath(Path thePath, PointOnNet[] rsp)
	{
		// Check if path start point was user start point.
		int startPointLinkId = thePath.getNodeId(0);
		for (int i = 0; i < rsp.length; i++)
		{
			if (rsp[i].isNode())
			{
				continue;
			}
			else
			{
				if (rsp[i].getLinkId() == startPointLinkId)
				{
					return rsp[i];
				}
				// else do nothing i.e.
				// do not fail for points which are not used as start points
			}
		}

		return null;
	}

	/**
	 * Find end point for a path in a dual network. Only points lying on links
	 * are considered; a point matches if its link ID equals the ID of the last
	 * node of the dual path.
	 * 
	 */
	static PointOnNet findEndPointForDualPath(Path thePath, PointOnNet[] rep)
	{
		int endPointLinkId = thePath.getNodeId(thePath.getDepth());
		// Check if path end point was user end point.
		for (int i = 0; i < rep.length; i++)
		{
			if (rep[i].isNode())
			{
				continue;
			}
			else
			{
				if (rep[i].getLinkId() == endPointLinkId)
				{
					return rep[i];
				}
				// else do nothing i.e. do not fail for
				// points which are not used as end points
			}

		}

		return null;
	}

	/**
	 * Converts a path whose start or end lies inside a link. The start and end points are matched
	 * against the path's end nodes. A start that is a node only logs a message and falls through
	 * to the general case.
	 */
	static SubPath partialPathToSubPath(Path thePath, PointOnNet[] rsp, PointOnNet[] rep, Network network)
	{
		// Outline:
		//
		// If the start and end points lie on the same link and the end point
		// is not before the start point, a path made of that single link is
		// returned.
		//
		// In all other cases the input path is copied and the costs of the
		// partial start and end links are added to the path cost.

		IntArrayList nodes = new IntArrayList(thePath.getDepth() + 1);
		IntArrayList linkIds = new IntArrayList(thePath.getDepth());

		// find the start and end node of the input path
		PointOnNet startNodePOL = findStartPointForPath(thePath, rsp, network);
		PointOnNet endNodePOL = findEndPointForPath(thePath, rep, network);

		// defaults for points that are nodes
		float startPercentage = 0.0f;
		float endPercentage = 1.0f;
		// A BACKWARD path lists its links against their direction, so its percentages count from
		// the other end of the link.
		boolean backward = thePath.getDirection() == Direction.BACKWARD;

		if (!startNodePOL.isNode())
		{
			// for start point that is on a link
			startPercentage = backward ? 1 - startNodePOL.getPercentage() : startNodePOL.getPercentage();
		}

		if (!endNodePOL.isNode())
		{
			endPercentage = backward ? 1 - endNodePOL.getPercentage() : endNodePOL.getPercentage();
		}

		if (startNodePOL.isNode())
		{
			logger.info("DO NOTHING if happens to be a full path!!");
		}
		else
		{
			int startLinkId = startNodePOL.getLinkId();
			LinkIterator lit = network.newLinkIterator();
			lit.setLinkId(startLinkId);
			if (lit.next())
			{
				// The shortcut applies only when both points share one link and the end point is
				// not before the start point. Otherwise the general copy below runs, even for two
				// points on one link.
				if ((endNodePOL.isPointOnLink() && (endNodePOL.getLinkId() == startNodePOL.getLinkId()) && (endPercentage >= startPercentage)))
				{
					// start and end point on the same link, end point in
					// front of the start point
					nodes.add(backward ? lit.getEndNodeId() : lit.getStartNodeId());
					linkIds.add(startLinkId);
					nodes.add(backward ? lit.getStartNodeId() : lit.getEndNodeId());

					Path p = new PathImpl(thePath.getDirection(), nodes, linkIds,
							lit.getCost());
					// Only the stretch between the two points is charged. Link cost 200 from 0.25
					// to 0.75 gives round(200 * 0.5) = 100, while the one-link reference path
					// carries the full 200.
					int subPathCost = Math.round(lit.getCost()
							* (endPercentage - startPercentage));
					SubPath subPath = new SubPathImpl(p, 0, startPercentage, p.getDepth() - 1, endPercentage, subPathCost);

					return subPath;
				}
				// else do nothing i.e. do not fail for
				// points which are not used as start
				// points
			}
		}

		// copy the nodes and links of the input path
		for (int a = 0; a < thePath.getDepth(); a++)
		{
			nodes.add(thePath.getNodeId(a));
			linkIds.add(thePath.getLinkId(a));
		}
		nodes.add(thePath.getNodeId(thePath.getDepth()));

		int startLinkCost = 0;
		if (startNodePOL.isPointOnLink())
		{
			startLinkCost = network.getLinkAttributes(startNodePOL.getLinkId())
					.getCost();
		}

		int endLinkCost = 0;
		if (endNodePOL.isPointOnLink())
		{
			endLinkCost = network.getLinkAttributes(endNodePOL.getLinkId())
					.getCost();
		}

		// The reference path cost adds two parts: the part of the start link before the start
		// point, and the part of the end link after the end point. With path cost 500, start link
		// 100 at 0.3 and end link 80 at 0.75 this gives round(500 + 30) + round(20) = 550. The
		// sub-path keeps the search cost of 500.
		Path p = new PathImpl(thePath.getDirection(), nodes, linkIds, Math
				.round(thePath.getCost() + startPercentage
						* startLinkCost)
				+ Math.round((1 - endPercentage) * endLinkCost));
		SubPath subPath = new SubPathImpl(p, 0,
				startPercentage, p.getDepth() - 1, endPercentage, thePath
						.getCost());

		return subPath;
	}

	/**
	 * Find start point for a path in a dual network, if the start point is
	 * actually a simple node, then return the point in the simple node form.
	 * Note that simple node points are stored in the same format as the normal
	 * network. So we do not need to convert the ID of PointOnNets because they
	 * have all been temporarily translated.
	 */
	static PointOnNet findStartPointForDualPath(Path thePath, PointOnNet[] rsp, Network network, Network invertNetwork)
	{
		// For the dual system, a PointOnNet is represented by a dummy link from
		// a node.
		// In terms of path, it is a node whose id is the link ID in the
		// original network.
		int nodeId = thePath.getNodeId(0);
		LinkIterator lit = network.newLinkIterator();
		lit.setLinkId(nodeId);

		if (lit.next())
		{
			// Check if path start point was user start point.
			// First, check if the start point is a node
			int startNodeId = lit.getStartNodeId();
			// Each point is checked first against the start node of the link the first dual node
			// stands for, then against that link itself. The first match wins.
			for (int i = 0; i < rsp.length; i++)
			{
				if (rsp[i].isNode())
				{
					if (rsp[i].getNodeId() == startNodeId)
					{
						return rsp[i];
					}
				}
				// Second, check if the start point is on the link
				// which this node represents.
				if (rsp[i].getLinkId() == nodeId)
				{
					return rsp[i];
				}
			}
		}
		else
		{
			logger.error("!!!!!!!Invalid start link " + nodeId);
		}

		return null;
	}

	/**
	 * Find end point for a path in a dual network, if the end point is
	 * actually a simple node, then return the point in the simple node form.
	 * Note that simple node points are stored in the same format as the normal
	 * network. So we do not need to convert the ID of PointOnNets because they
	 * have all been temporarily translated.
	 */
	static PointOnNet findEndPointForDualPath(Path thePath, PointOnNet[] rep, Network network, Network invertNetwork)
	{
		// For the dual system, a PointOnNet is represented by a dummy link from
		// a node.
		// In terms of path, it is a node whose id is the link ID in the
		// original network.
		int nodeId = thePath.getNodeId(thePath.getDepth());
		LinkIterator lit = network.newLinkIterator();
		lit.setLinkId(nodeId);

		if (lit.next())
		{
			int endNodeId = lit.getEndNodeId();
			// Check if path end point was user end point.
			// First, check if the end point is a node
			for (int i = 0; i < rep.length; i++)
			{
				// Each point is checked first against the end node of the link the last dual node
				// stands for, then against that link itself. The first match wins.
				if (rep[i].isNode())
				{
					if (rep[i].getNodeId() == endNodeId)
					{
						return rep[i];
					}
				}
				// Second, check if the end point is on the link
				// which this node represents.
				if (rep[i].getLinkId() == nodeId)
				{
					return rep[i];
				}
			}
		}
		else
		{
			logger.error("!!!!!!!Invalid end link " + nodeId);
		}

		return null;
	}

	/**
	 * Converts a dual-search path into a SubPath; a null path yields null. The start and end
	 * points are looked up among link points only.
	 */
	static SubPath dualPartialPathToSubPath(Path thePath, PointOnNet[] rsp, PointOnNet[] rep, Network network)
	{

		if (thePath == null)
		{
			return null;
		}

		IntArrayList nodes = new IntArrayList(thePath.getDepth() + 1);
		IntArrayList linkIds = new IntArrayList(thePath.getDepth());

		// find the start and end node of the input path
		PointOnNet startNodePOL = findStartPointForDualPath(thePath, rsp);
		PointOnNet endNodePOL = findEndPointForDualPath(thePath, rep);

		float startPercentage = startNodePOL.getPercentage();
		float endPercentage = endNodePOL.getPercentage();

		// the nodes of the dual path are the links of the original network
		for (int a = 0; a < thePath.getDepth() + 1; a++)
		{
			// The dual path's node IDs are taken over as link IDs, one per node, so a dual path of
			// depth d yields d + 1 links.
			linkIds.add(a, thePath.getNodeId(a));
		}

		int startNodeCost = 0;
		if (startNodePOL.isPointOnLink())
		{
			startNodeCost = network.getLinkAttributes(startNodePOL.getLinkId())
					.getCost();
		}

		int endNodeCost = 0;
		if (endNodePOL.isPointOnLink())
		{
			endNodeCost = network.getLinkAttributes(endNodePOL.getLinkId())
					.getCost();
		}

		// This is the same cost extension as for the original network, but rounded once over the
		// whole sum. Path cost 500, start link 100 at 0.3 and end link 80 at 0.75 give round(500 +
		// 30 + 20) = 550.
		int startPathCost = Math
				.round(thePath.getCost() + startPercentage * startNodeCost + (1 - endPercentage)
								* endNodeCost);
		Path p = new PathImpl(Direction.FORWARD, nodes, linkIds, startPathCost);
		SubPath subPath = new SubPathImpl(p, 0,
				startPercentage, p.getDepth() - 1, endPercentage, thePath
						.getCost());

		return subPath;
	}

	/**
	 * Converts level information for nodes into a node order array, where the
	 * value at each level (0 .. #nodes in hierarchy) is the ID of the node that
	 * lies at that level (i.e. the inverse mapping is performed). The levels
	 * are assumed to be internal, and a conversion between internal and
	 * external node ID's is not performed.
	 * 
	 * Levels without a node get -1.
	 * 
	 * @param level
	 *            Node levels.
	 * @return Node order array (nodeOrder[npi] is the node ID of the node that
	 *         is on level npi in the CH infrastructure).
	 */
	public int[] nodeLevelsToNodeOrder(int[] level)
	{
		// The result has one slot per node, so levels must lie in 0 .. length - 1; levels at or
		// above length are skipped. If two nodes share a level, the later node wins. Levels {2, 0,
		// 1} give order {1, 2, 0}.
		int maxLevel = level.length;
		int[] nodeOrder = new int[maxLevel];
		for (int i = 0; i < nodeOrder.length; i++)
		{
			// -1 marks a level that no node occupies.
			nodeOrder[i] = -1;
		}

		for (int i = 0; i < level.length; i++)
		{
			if (level[i] < maxLevel)
			{
				nodeOrder[level[i]] = i;
			}
		}

		return nodeOrder;
	}

	/**
	 * Converts a PointOnNet object specified using external IDs into a
	 * PointOnNet object specified using internal IDs.
	 * 
	 * @param externalPON
	 *            PointOnNet object specified using external IDs.
	 * @param toInternal
	 *            Map from external to internal node IDs.
	 * @param toInternalLink
	 *            Map from external to internal link IDs.
	 * @return PointOnNet object specified using internal IDs.
	 * @throws NetworkAccessException
	 */
	public static PointOnNet externalToInternalPointOnNet(oracle.spatial.network.analysis.PointOnNet externalPON, InternalExternalIdMap toInternal, InternalExternalIdMap toInternalLink)
			throws NetworkAccessException
	{
		int intNodeId, intLinkId;

		if (externalPON.isNode())
		{
			long externalNodeId = externalPON.getNodeId();
			intNodeId = toInternal.getInternalId(externalNodeId);

			logger.debug("External node id " + externalNodeId + " ==> "
					+ intNodeId);

			// The ID map returns Integer.MIN_VALUE for unknown IDs, which becomes an exception
			// naming the external ID.
			if (intNodeId == Integer.MIN_VALUE)
			{
				throw new NetworkAccessException("Node "
						+ externalPON.getNodeId() + " does not exists.");
			}

			return new PointOnNet(intNodeId);
		}
		else
		{
			long externalLinkId = externalPON.getLinkId();
			intLinkId = toInternalLink.getInternalId(externalLinkId);

			logger.debug("External link id " + externalLinkId + " ==> "
					+ intLinkId);

			if (intLinkId == Integer.MIN_VALUE)
			{
				throw new NetworkAccessException("Link "
						+ externalPON.getLinkId() + " does not exists.");
			}

			// The percentage is carried over unchanged; only the link ID is mapped.
			return new PointOnNet(intLinkId, externalPON.getPercentage());
		}
	}

	/**
	 * Converts an array of PointOnNet objects specified using external IDs into
	 * a PointOnNet object array specified using internal IDs.
	 * 
	 * @param externalPONs
	 *            Array of PointOnNet objects specified using external IDs.
	 * @param toInternal
	 *            Map from external to internal node IDs.
	 * @param toInternalLink
	 *            Map from external to internal link IDs.
	 * @return Array of PointOnNet objects specified using internal IDs.
	 * @throws NetworkAccessException
	 */
	public static PointOnNet[] externalToInternalPointOnNet(oracle.spatial.network.analysis.PointOnNet[] externalPONs, InternalExternalIdMap toInternal, InternalExternalIdMap toInternalLink)
			throws NetworkAccessException
	{
		PointOnNet[] internalPONs = new PointOnNet[externalPONs.length];
		for (int i = 0; i < externalPONs.length; i++)
		{
			internalPONs[i] = externalToInternalPointOnNet(externalPONs[i], toInternal, toInternalLink);
		}
		return internalPONs;
	}

	/**
	 * Converts a 2-D array of PointOnNet objects specified using external IDs
	 * into a 2-D array of PointOnNet objects specified using internal IDs.
	 * 
	 * @param externalPONs
	 *            Array of PointOnNet objects specified using external IDs.
	 * @param toInternal
	 *            Map from external to internal node IDs.
	 * @param toInternalLink
	 *            Map from external to internal link IDs.
	 * @return Array of PointOnNet objects specified using internal IDs.
	 * @throws NetworkAccessException
	 */
	public static PointOnNet[][] externalToInternalPointOnNet(oracle.spatial.network.analysis.PointOnNet[][] externalPONs, InternalExternalIdMap toInternal, InternalExternalIdMap toInternalLink)
			throws NetworkAccessException
	{
		PointOnNet[][] internalPONs = new PointOnNet[externalPONs.length][];
		for (int i = 0; i < externalPONs.length; i++)
		{
			internalPONs[i] = new PointOnNet[externalPONs[i].length];
			for (int j = 0; j < externalPONs[i].length; j++)
			{
				internalPONs[i][j] = externalToInternalPointOnNet(externalPONs[i][j], toInternal, toInternalLink);
			}
		}
		return internalPONs;
	}

	/**
	 * Converts a Path object specified using internal IDs into a Path object
	 * specified using external IDs.
	 * 
	 * @param internalPath
	 *            Path specified using internal IDs.
	 * @param toExternal
	 *            Map from internal to external node IDs.
	 * @param toExternalLink
	 *            Map from internal to external link IDs.
	 * @param converter
	 *            Internal/external cost converter.
	 * @param externalAbsoluteLinkIDs
	 *            Indicate desired sign of external link IDs.
	 * @return Path specified using external IDs.
	 */
	public static oracle.spatial.network.analysis.Path internalToExternalPath(Path internalPath, InternalExternalIdMap toExternal, InternalExternalIdMap toExternalLink, InternalExternalCostConverter converter, boolean externalAbsoluteLinkIDs)
	{
		int nLinks = internalPath.getDepth();

		LongArrayList nodes = new LongArrayList(nLinks + 1);
		LongArrayList links = new LongArrayList(nLinks);

		// Node 0 is added first, then each link followed by the node after it, so the node list
		// stays one longer than the link list.
		nodes.add(toExternal.getExternalId(internalPath.getNodeId(0)));

		for (int i = 0; i < nLinks; i++)
		{
			long linkId = toExternalLink.getExternalId(internalPath.getLinkId(i));
			// Absolute link IDs were explicitly requested.
			if (externalAbsoluteLinkIDs)
			{
				// When absolute IDs are requested, a negative external link ID is negated, so -17
				// becomes 17. Otherwise the sign is kept.
				if (linkId < 0)
				{
					linkId = -linkId;
				}
			}
			links.add(linkId);
			nodes.add(toExternal.getExternalId(internalPath.getNodeId(i + 1)));
		}

		return new oracle.spatial.network.analysis.PathImpl(internalPath
				.getDirection(), nodes, links, converter
				.internalToExternalCost(internalPath.getCost()));
	}

	/**
	 * Converts a 2-D array of SubPath objects specified using internal IDs into
	 * 2-D array of SubPath objects specified using external IDs.
	 * 
	 * @param internalSubPaths
	 *            Array of SubPath objects specified using internal IDs.
	 * @param toExternal
	 *            Map from internal to external node IDs.
	 * @param toExternalLink
	 *            Map from internal to external link IDs.
	 * @param converter
	 *            Internal/external cost converter.
	 * @param externalAbsoluteLinkIDs
	 *            Indicate desired sign of external link IDs.
	 * @return 2-D array of SubPath objects specified using external IDs.
	 */
	public static oracle.spatial.network.analysis.SubPath[][] internalToExternalSubPaths(SubPath[][] internalSubPaths, InternalExternalIdMap toExternal, InternalExternalIdMap toExternalLink, InternalExternalCostConverter converter, boolean externalAbsoluteLinkIDs)
	{
		oracle.spatial.network.analysis.SubPath[][] externalSubPaths = new oracle.spatial.network.analysis.SubPath[internalSubPaths.length][];
		for (int i = 0; i < internalSubPaths.length; i++)
		{
			// Null rows stay null in the result. Null entries inside a row become null through
			// internalToExternalSubPath.
			if (internalSubPaths[i] != null)
			{
				externalSubPaths[i] = internalToExternalSubPaths(internalSubPaths[i], toExternal, toExternalLink, converter, externalAbsoluteLinkIDs);
			}
		}
		return externalSubPaths;
	}

	/**
	 * Converts an array of SubPath objects specified using internal IDs into an
	 * array of SubPath objects specified using external IDs.
	 * 
	 * @param internalSubPaths
	 *            Array of SubPath objects specified using internal IDs.
	 * @param toExternal
	 *            Map from internal to external node IDs.
	 * @param toExternalLink
	 *            Map from internal to external link IDs.
	 * @param converter
	 *            Internal/external cost converter.
	 * @param externalAbsoluteLinkIDs
	 *            Indicate desired sign of external link IDs.
	 * @return Array of SubPath objects specified using external IDs.
	 */
	public static oracle.spatial.network.analysis.SubPath[] internalToExternalSubPaths(SubPath[] internalSubPaths, InternalExternalIdMap toExternal, InternalExternalIdMap toExternalLink, InternalExternalCostConverter converter, boolean externalAbsoluteLinkIDs)
	{
		oracle.spatial.network.analysis.SubPath[] externalSubPaths = new oracle.spatial.network.analysis.SubPath[internalSubPaths.length];
		for (int i = 0; i < internalSubPaths.length; i++)
		{
			externalSubPaths[i] = internalToExternalSubPath(internalSubPaths[i], toExternal, toExternalLink, converter, externalAbsoluteLinkIDs);
		}
		return externalSubPaths;
	}

	/**
	 * Converts a SubPath object specified using internal IDs into SubPath
	 * object specified using external IDs.
	 * 
	 * @param internalSubPath
	 *            SubPath object specified using internal IDs.
	 * @param toExternal
	 *            Map from internal to external node IDs.
	 * @param toExternalLink
	 *            Map from internal to external link IDs.
	 * @param converter
	 *            Internal/external cost converter.
	 * @param externalAbsoluteLinkIDs
	 *            Indicate desired sign of external link IDs.
	 * @return SubPath object specified using external IDs.
	 */
	public static oracle.spatial.network.analysis.SubPath internalToExternalSubPath(SubPath internalSubPath, InternalExternalIdMap toExternal, InternalExternalIdMap toExternalLink, InternalExternalCostConverter converter, boolean externalAbsoluteLinkIDs)
	{
		if (internalSubPath == null)
		{
			logger.debug("No path found!");
			return null;
		}

		oracle.spatial.network.analysis.Path externalPath = internalToExternalPath(internalSubPath.getReferencePath(), toExternal, toExternalLink, converter, externalAbsoluteLinkIDs);

		// Indices and percentages pass through unchanged; only IDs and costs are converted.
		return new oracle.spatial.network.analysis.SubPathImpl(externalPath,
				internalSubPath.getStartIndex(), internalSubPath
						.getStartPercentage(), internalSubPath.getEndIndex(),
				internalSubPath.getEndPercentage(), converter
						.internalToExternalCost(internalSubPath.getCost()));
	}

	/**
	 * Converts a Path object specified using external IDs into a Path object
	 * specified using internal IDs.
	 * 
	 * @param externalPath
	 *            Path specified using external IDs.
	 * @param toInternal
	 *            Map from external to internal node IDs.
	 * @param toInternalLink
	 *            Map from external to internal link IDs.
	 * @param converter
	 *            Internal/external cost converter.
	 * @return Path specified using internal IDs.
	 */
	public static Path externalToInternalPath(oracle.spatial.network.analysis.Path externalPath, InternalExternalIdMap toInternal, InternalExternalIdMap toInternalLink, InternalExternalCostConverter converter)
	{
		System.currentTimeMillis();
		int nLinks = externalPath.getDepth();

		IntArrayList nodes = null;
		IntArrayList links = new IntArrayList(nLinks);

		// Without a node map the path is built with a null node list, and only link IDs are
		// mapped.
		if (toInternal != null)
		{
			nodes = new IntArrayList(nLinks + 1);
			nodes.add(toInternal.getInternalId(externalPath.getNodeId(0)));
		}

		for (int i = 0; i < nLinks; i++)
		{
			links.add(toInternalLink.getInternalId(externalPath.getLinkId(i)));
			if (toInternal != null)
			{
				nodes.add(toInternal
						.getInternalId(externalPath.getNodeId(i + 1)));
			}
		}
		// Integer.MIN_VALUE stands for an unknown cost when no converter is given.
		int cost = Integer.MIN_VALUE;
		if (converter != null)
		{
			cost = converter.externalToInternalCost(externalPath.getCost());
		}

		return new PathImpl(externalPath.getDirection(), nodes, links, cost);
	}

	/**
	 * Converts a SubPath object specified using external IDs into a SubPath
	 * object specified using internal IDs.
	 * 
	 * @param externalSubPath
	 *            SubPath object specified using external IDs.
	 * @param toInternal
	 *            Map from external to internal node IDs.
	 * @param toInternalLink
	 *            Map from external to internal link IDs.
	 * @param converter
	 *            Internal/external cost converter.
	 * @return SubPath object specified using internal IDs.
	 */
	public static SubPath externalToInternalSubPath(oracle.spatial.network.analysis.SubPath externalSubPath, InternalExternalIdMap toInternal, InternalExternalIdMap toInternalLink, InternalExternalCostConverter converter)
	{
		if (externalSubPath == null)
		{
			return null;
		}

		Path referencePath = externalToInternalPath(externalSubPath
				.getReferencePath(), toInternal, toInternalLink, converter);

		// As for the reference path, the cost stays Integer.MIN_VALUE without a converter.
		int subPathCost = Integer.MIN_VALUE;
		if (converter != null)
		{
			subPathCost = converter.externalToInternalCost(externalSubPath.getCost());
		}

		return new SubPathImpl(referencePath, externalSubPath.getStartIndex(),
				externalSubPath.getStartPercentage(), externalSubPath
						.getEndIndex(), externalSubPath.getEndPercentage(),
				subPathCost);
	}

	/**
	 * Merges a list of overlapping segments into a disjoint segment list.
	 * 
	 * @param segments
	 *            A list of overlapping segments.
	 * @return A disjoint list of segments.
	 */
	public static IntRange[] mergeOverlappingSegmentsList(List<IntRange[]> segments, int tolerance)
	{
		// tolerance becomes the look-ahead window, the largest gap between ranges that is still
		// bridged.
		IntRange[] segmentsSorted = sortSegments(segments);
		return mergeOverlappingSegments(segmentsSorted, tolerance);
	}

	/**
	 * Collects the ranges of all arrays into one array sorted by low bound. Null or empty input
	 * yields null. A single array comes back as is, including any null entries; otherwise null
	 * arrays and null ranges are dropped.
	 */
	private static IntRange[] sortSegments(List<IntRange[]> segments)
	{
		if (segments == null || segments.size() == 0)
		{
			return null;
		}
		else if (segments.size() == 1)
		{
			// a single array is returned unsorted
			return segments.get(0);
		}

		List c = new ArrayList();
		for (int i = 0; i < segments.size(); i++)
		{
			IntRange[] ranges = segments.get(i);
			if (ranges != null)
			{
				for (int j = 0; j < ranges.length; j++)
				{
					if (ranges[j] != null)
					{
						c.add(ranges[j]);
					}
				}
			}
		}

		IntRange[] sortedSegments = (IntRange[]) c.toArray(new IntRange[0]);
		
		// Only low bounds are compared. Ranges with equal lows keep their input order, since
		// Arrays.sort on objects is stable.
		Arrays.sort(sortedSegments, new Comparator<IntRange>()
		{
			@Override
			public int compare(IntRange r1, IntRange r2)
			{
				int r = r1.getLow() - r2.getLow();
				if ( r > 0)
				{
					return 1;
				}
				else if ( r < 0)
				{
					return -1;
				}
				else
				{
					return 0;
				}
			}
		});

		return sortedSegments;
	}

	/**
	 * Merges an array of overlapping segments into a disjoint segment list.
	 *  
	 * @param sortedSegments
	 *            A list of overlapping segments.
	 * @return A disjoint list of segments.
	 */
	public static IntRange[] mergeOverlappingSegments(IntRange[] sortedSegments, int lookAheadWindow)
	{
		// Arrays of zero or one range are returned as they are, without copying.
		if (sortedSegments == null || sortedSegments.length <= 1)
		{
			return sortedSegments;
		}

		ArrayList newSegmentsList = new ArrayList();
		// right holds the range being grown. Each next range is merged into it while the two
		// overlap within the window; otherwise right is emitted. Only neighbours are compared, so
		// the input must be sorted by low bound. With window 2, [0,5] and [7,9] merge into [0,9],
		// while [0,5] and [8,9] stay apart.
		IntRange right = sortedSegments[0];
		for (int i = 1; i < sortedSegments.length; i++)
		{
			IntRange left = sortedSegments[i];
			if (overlap(right, left, lookAheadWindow))
			{
				right = merge(right, left);
			}
			else
			{
				newSegmentsList.add(right);
				right = left;
			}
		}

		newSegmentsList.add(right);

		return (IntRange[]) newSegmentsList.toArray(new IntRange[0]);
	}

	/**
	 * Returns true if the two ranges overlap, allowing a gap of up to
	 * lookAheadWindow between them.
	 */
	private static boolean overlap(IntRange r1, IntRange r2, int lookAheadWindow)
	{
		// (otherLow <= high && other.high >= low)
		return r1.getLow() <= (r2.getHigh() + lookAheadWindow)
				&& r1.getHigh() >= (r2.getLow() - lookAheadWindow);
	}

	/**
	 * 
	 * Merges two overlapping ranges into one.
	 * 
	 */
	private static IntRange merge(IntRange r1, IntRange r2)
	{
		return new IntRange(Math.min(r1.getLow(), r2.getLow()), Math.max(r1
				.getHigh(), r2.getHigh()));
	}

	/**
	 * Replaces some segments of a path (indicated by the replaceSegments array)
	 * with the corresponding paths in pathSegments array. Segments whose
	 * replacement path is null are copied unchanged.
	 */
	public static Path replacePathSegments(Path input, IntRange[] replaceSegments, Path[] pathSegments, int startIndex, int endIndex, Network network)
	{
		// Example: input with 6 links, range [2,4] replaced by a 3-link path, end index 5. The
		// output links are input 0 and 1, then the three replacement links, then input 4 and 5,
		// giving 7 links. The cost is the four copied link costs plus the replacement's cost.
		IntArrayList outputNodes = new IntArrayList();
		IntArrayList outputLinks = new IntArrayList();
		int cost = 0;
		LinkIterator lit = network.newLinkIterator();

		// Replace ranges are link indices into input and must be sorted and disjoint.
		// lastProcessedIndex is the next input link not yet written.
		int lastProcessedIndex = 0;
		for (int i = 0; i < replaceSegments.length; i++)
		{
			IntRange r = replaceSegments[i];
			int low = r.getLow();
			int high = r.getHigh();

			// now we copy up to the start of the current replace segment

			for (int j = lastProcessedIndex; j < low; j++)
			{
				// Links before the range are copied with their own costs. A link the iterator
				// cannot find adds no cost.
				outputNodes.add(input.getNodeId(j));
				int linkId = input.getLinkId(j);
				outputLinks.add(linkId);
				lit.setLinkId(linkId);
				if (lit.next())
				{
					cost += lit.getCost();
				}
			}

			Path p = pathSegments[i];

			if (p != null)
			{
				// now we replace the specified segment with the replaced path
				for (int j = 0; j < p.getDepth(); j++)
				{
					// The replacement's last node is not added; the next copied input node, at
					// index high, supplies it. The replacement must therefore end at that node.
					outputNodes.add(p.getNodeId(j));
					outputLinks.add(p.getLinkId(j));
				}
				// The replacement contributes its stored cost, not a sum of its link costs.
				cost += p.getCost();

				// the result has jumped forward to high
				lastProcessedIndex = high;

				// Once the sub-path end index is reached, the remaining replace ranges are
				// ignored.
				if (lastProcessedIndex >= endIndex)
				{
					break;
				}
			}
			else
			{
				// no replacement: copy the segment unchanged
				for (int j = low; j < high; j++)
				{
					outputNodes.add(input.getNodeId(j));
					int linkId = input.getLinkId(j);
					outputLinks.add(linkId);

					lit.setLinkId(linkId);
					if (lit.next())
					{
						cost += lit.getCost();
					}
				}

				// the result has jumped forward to high
				lastProcessedIndex = high;

				if (lastProcessedIndex >= endIndex)
				{
					break;
				}
			}
		}

		if (lastProcessedIndex < input.getDepth())
		{
			// The tail runs to the end of the input path, not just to endIndex.
			for (int j = lastProcessedIndex; j < input.getDepth(); j++)
			{
				outputNodes.add(input.getNodeId(j));
				int linkId = input.getLinkId(j);
				outputLinks.add(linkId);
				lit.setLinkId(linkId);
				if (lit.next())
				{
					cost += lit.getCost();
				}
			}
		}

		// The final node is added once here, since every loop above adds only the node in front of
		// each link.
		outputNodes.add(input.getNodeId(input.getDepth()));

		Path newPath = new PathImpl(input.getDirection(), outputNodes, outputLinks, cost);

		return newPath;
	}

	/**
	 * Replaces segments of the reference path of a sub-path with the given
	 * paths and returns the resulting sub-path.
	 * 
	 * @param subPath
	 * @param replaceCandidateList
	 * @param embeddedPath
	 * @param network
	 */
	public static SubPath replaceSubPathSegments(SubPath subPath, IntRange[] replaceCandidateList, Path[] embeddedPath, Network network)
	{
		Path path = subPath.getReferencePath();
		Path newPath = replacePathSegments(path, replaceCandidateList,
				embeddedPath, subPath.getStartIndex(), subPath.getEndIndex(), network);

		if (newPath == null)
		{
			return null;
		}

		int refCutCost = 0;

		LinkIterator lit = network.newLinkIterator();

		// we ignore cost for start and end point on links
		// we want to calculate the cost of the return path

		int startLinkIndex = subPath.getStartIndex();
		int startCostForThisLink = 0;
		double startPercentage = subPath.getStartPercentage(); // this much
		// should
		// be counted
		for (int i = 0; i < startLinkIndex; i++)
		{
			lit.setLinkId(newPath.getLinkId(i));
			if (lit.next())
			{
				refCutCost += lit.getCost();
			}
		}
		// the link that the start point is on
		int link = newPath.getLinkId(startLinkIndex);
		lit.setLinkId(link);
		if (lit.next())
		{
			startCostForThisLink = lit.getCost();
			// Only the part of the start link before the start point is cut. With link cost 80 and
			// start percentage 0.25, round(80 * 0.25) = 20 is cut.
			refCutCost += Math.round(startCostForThisLink * startPercentage);
		}
		else
		{
			throw new InternalError("Link with internal ID " + link
					+ " does not exist!");
		}

		// The end link is found by counting from the end of the path. This relies on the
		// replacement leaving the links after the old end index unchanged. With old depth 6, end
		// index 5 and new depth 7, the end link is at 7 - (6 - 5) = 6.
		int endLinkIndex = newPath.getDepth()
				- (path.getDepth() - subPath.getEndIndex());
		double endPercentage = subPath.getEndPercentage();
		int endCostForThisLink = 0;
		link = newPath.getLinkId(endLinkIndex);
		lit.setLinkId(link);
		if (lit.next())
		{
			endCostForThisLink = lit.getCost();
			// Only the part of the end link beyond the end point is cut. With cost 80 and end
			// percentage 0.75, round(80 * 0.25) = 20 is cut.
			refCutCost += Math.round(endCostForThisLink * (1 - endPercentage));
		}
		else
		{
			throw new InternalError("Link with internal ID " + link
					+ " does not exist!");
		}

		for (int i = endLinkIndex + 1; i < newPath.getDepth(); i++)
		{
			link = newPath.getLinkId(i);
			lit.setLinkId(link);
			if (lit.next())
			{
				refCutCost += lit.getCost();
			}
			else
			{
				throw new InternalError("Link with internal ID " + link
						+ " does not exist!");
			}
		}

		// The result always spans the whole new reference path, indices 0 to depth - 1. Its cost
		// is the reference cost minus refCutCost, which holds the parts before the start point and
		// after the end point.
		SubPath newSubPath = new SubPathImpl(newPath, 0, subPath
				.getStartPercentage(), newPath.getDepth() - 1, subPath
				.getEndPercentage(), newPath.getCost() - refCutCost);

		return newSubPath;
	}

	/**
	 * Computes the geometry of a sub-path given an array of geometry objects
	 * for underlying links and specifications for the start and end points on
	 * the first and last links of the sub-path, respectively.
	 * 
	 * @param linkGeoms
	 *            Array of JGeometry objects for the links underlying the path.
	 * @param startIndex
	 *            Index of link that contains the start point.
	 * @param startPercentage
	 *            Percentage at which the start point is located on its link.
	 * @param endIndex
	 *            Index of link that contains the end point.
	 * @param endPercentage
	 *            Percentage at which the end point is located on its link.
	 * @return Geometry of corresponding sub-path.
	 */
	public static JGeometry computeSubPathGeometry(JGeometry[] linkGeoms, int startIndex, double startPercentage, int endIndex, double endPercentage)
			throws NetworkAccessException
	{
		try
		{
			return JGeometryUtility.concatenateLines(linkGeoms, startIndex,
					startPercentage, endIndex, endPercentage);
		}
		catch (LODNetworkException e)
		{
			// LOD exceptions from line concatenation are wrapped, so callers only handle
			// NetworkAccessException.
			throw new NetworkAccessException(e);
		}
	}

	/**
	 * Computes cumulative costs to the nodes on a sub-path, from the beginning
	 * of the sub-path. The first and last links are counted only partially,
	 * according to the start and end percentages.
	 * 
	 * @param subPath
	 *            Sub-path object along which the costs are sought.
	 * @param network
	 *            Network infrastructure containing the path.
	 * @return Array of costs to each node on the sub-path (in internal units).
	 */
	public static int[] getCostToNodesOnPath(SubPath subPath, Network network)
	{
		Path path = subPath.getReferencePath();

		if (path.getDepth() == 0)
		{
			// A path without links yields a single zero cost.
			return new int[] { 0 };
		}

		LinkIterator lit = network.newLinkIterator();
		int startIndex = subPath.getStartIndex();
		int endIndex = subPath.getEndIndex();

		// There is one entry per link from start to end index, holding the cumulative cost at that
		// link's far end. The start link counts 1 - start percentage and the end link counts its
		// end percentage. When both are the same link, only the start rule applies. Links 100, 50,
		// 80 with start 0.4 and end 0.5 give 60, 110, 150.
		int[] costs = new int[endIndex - startIndex + 1];
		int cumCost = 0, index = 0;
		int linkCost;
		int linkId;
		double percentage;

		for (int i = startIndex; i <= endIndex; i++)
		{
			linkId = path.getLinkId(i);
			lit.setLinkId(linkId);
			if (lit.next())
			{
				linkCost = lit.getCost();
				if (i == startIndex)
				{
					percentage = 1 - subPath.getStartPercentage();
					linkCost = (int) Math.round(linkCost * percentage);
				}
				else if (i == endIndex)
				{
					percentage = subPath.getEndPercentage();
					linkCost = (int) Math.round(linkCost * percentage);
				}
				cumCost += linkCost;
				costs[index++] = cumCost;
			}
			else
			{
				throw new InternalError("Link with internal ID " + linkId
						+ " does not exist!");
			}
		}

		return costs;
	}

	/**
	 * Computes cost offsets to nodes on a sub-path given the corresponding
	 * underlying Path object. Entries are specified using external node IDs.
	 * 
	 * @param externalSubPath
	 *            Sub-path (specified using external IDs) along which the costs
	 *            are sought.
	 * @param toInternal
	 *            Map from external to internal node IDs.
	 * @param toInternalLink
	 *            Map from external to internal link IDs.
	 * @param converter
	 *            Internal/external cost converter.
	 * @param network
	 *            Network infrastructure containing the path.
	 * @return Array of costs to each node on the sub-path (in external units).
	 */
	public static double[] getCostToNodesOnPath(oracle.spatial.network.analysis.SubPath externalSubPath, InternalExternalIdMap toInternal, InternalExternalIdMap toInternalLink, InternalExternalCostConverter converter, Network network)
	{
		SubPath subPath = externalToInternalSubPath(externalSubPath, toInternal, toInternalLink, converter);

		// The converter is used unconditionally here, unlike in the conversion of the sub-path
		// itself.
		int[] internalCosts = getCostToNodesOnPath(subPath, network);
		double[] externalCosts = new double[internalCosts.length];
		for (int i = 0; i < internalCosts.length; i++)
		{
			externalCosts[i] = converter
					.internalToExternalCost(internalCosts[i]);
		}

		return externalCosts;
	}

	/**
	 * Converts an array of JGeometry objects for Points into a JGeometry object
	 * for a MultiPoint.
	 * 
	 * @param pointGeoms
	 *            Array of JGeometry object for Points.
	 * @return MultiPoint feature geometry.
	 */
	public static JGeometry pointsToMultiPointGeometry(JGeometry[] pointGeoms)
	{
		if (pointGeoms.length < 1)
		{
			return null;
		}

		// SRID and dimensions come from the first point only, so all points are taken to share
		// them. Empty input yields null.
		int srid = pointGeoms[0].getSRID();
		int dimensions = pointGeoms[0].getDimensions();

		double[][] point = new double[pointGeoms.length][];
		for (int i = 0; i < pointGeoms.length; i++)
		{
			point[i] = pointGeoms[i].getPoint();
		}

		return JGeometry.createMultiPoint(point, dimensions, srid);
	}

	/**
	 * Get covered links of an area geometry.
	 * 
	 * @param queryArea
	 * @param tableName
	 * @param columnName
	 * @param conn
	 * @throws NetworkAccessException
	 */
	public static long[] getCoveredLinks(JGeometry queryArea, String tableName, String columnName, Connection conn)
			throws NetworkAccessException
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			// Only the query area is bound. The table and column names go into the SQL text as
			// given, so they must be plain identifiers. Any link whose geometry interacts with the
			// area in any way is returned.
			String queryStatement = "select link_id from " + tableName
					+ " where sdo_relate(" + columnName
					+ ", ?, 'mask=anyinteract') = 'TRUE' ";
			logger.debug(queryStatement);

			pstmt = conn.prepareStatement(queryStatement);
			Object queryAreaStruct = null;

			// storeJS turns the geometry into a database object on this connection so it can be
			// bound.
			queryAreaStruct = JGeometry.storeJS(queryArea, conn);

			pstmt.setObject(1, queryAreaStruct);

			rs = pstmt.executeQuery();

			ArrayList linkRows = new ArrayList();
			while (rs.next())
			{
				linkRows.add(Long.valueOf(rs.getLong(1)));
			}

			long[] linkIds = new long[linkRows.size()];
			int i = 0;
			for (Iterator itr = linkRows.iterator(); itr.hasNext();)
			{
				linkIds[i++] = ((Long) itr.next()).longValue();
			}

			return linkIds;
		}
		catch (SQLException e)
		{
			throw new NetworkAccessException(e);
		}
		finally
		{
			// The result set is closed before its statement. Failures while closing are ignored so
			// they do not replace the result or the SQLException.
			try
			{
				if (rs != null)
				{
					rs.close();
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				if (pstmt != null)
				{
					pstmt.close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Logs segments that are not valid for network analysis. Valid segments
	 * must be in the order of their positions on the path and must not
	 * overlap.
	 * 
	 * @param logger
	 * @param segments
	 */
	public static void logInvalidSegments(Logger logger, IntRange[] segments)
	{
		if (segments == null)
		{
			return;
		}

		// Every segment passed in is logged at debug level. No check is made here, and entries
		// must be non-null.
		for (int i = 0; i < segments.length; i++)
		{
			logger.debug("Invalid segment [" + (i) + "]: "
					+ segments[i].getLow() + " - " + segments[i].getHigh());
		}
	}
}
