/*
 * Works in two passes over the source links. The first pass creates one node per link, and the
 * second connects each link to every link that leaves its end node.
 */
package oracle.spatial.network.ch.model;

import oracle.spatial.network.util.IntArrayList;

public class NetworkUtility {
    /**
     * Creates the dual network: every link of the source network becomes a node,
     * and every pair of consecutive links becomes a link.
     */
    public static DynamicNetwork originalNetworkToDualNetwork(DynamicNetwork sourceNetwork, InternalExternalIdMap nodeIdMap, InternalExternalIdMap linkIdMap) {
		NetworkImpl dualNetwork = new NetworkImpl();
		
		int cntSourceLinks = sourceNetwork.getNumberOfLinks();
		
		for (int i = 0; i < cntSourceLinks; i++) {
			Link link = sourceNetwork.getLinkAttributes(i);
			IntArrayList outLinks = sourceNetwork.getNodeAttributes(link.getEndNodeId()).getOutgoingLinks();
			IntArrayList inLinks = sourceNetwork.getNodeAttributes(link.getStartNodeId()).getIncomingLinks();
			
			// Dual node i stands for source link i and takes its cost, so source link ids must run
			// from 0 without gaps.
			dualNetwork.addNode(i, 0);
			dualNetwork.getNodeAttributes(i).setCost(link.getCost());
		}
		
		for (int i = 0; i < cntSourceLinks; i++) {
			NodeImpl node = dualNetwork.getNodeAttributes(i);
			IntArrayList outLinks = sourceNetwork.getNodeAttributes(sourceNetwork.getLinkAttributes(i).getEndNodeId())
					.getOutgoingLinks();
			int outLinksCount = outLinks.size();
			for (int indLink = 0; indLink < outLinksCount; indLink++) {
				// Transitions cost nothing; only the dual nodes carry cost.
				int cost = 0;
				int targetLinkId = outLinks.get(indLink);
				
				// The external id packs both link ids, so link 3 followed by link 17 gives
				// 3000000017, which stays distinct while target ids are below 1000000000. The
				// value returned by linkIdMap becomes the dual link's id.
				dualNetwork.addLink(linkIdMap.addExternalId(i*1000000000L + targetLinkId),
                        i, targetLinkId, cost);
			}
		}
		return dualNetwork;
	}
}
