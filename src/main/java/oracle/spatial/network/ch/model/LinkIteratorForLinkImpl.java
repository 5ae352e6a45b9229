package oracle.spatial.network.ch.model;

/**
 * 
 * This class is used to iterate over multiple links. 
 *
 */
class LinkIteratorForLinkImpl implements LinkIterator {

	private Network network;
	private int linkId;
	private LinkAttributes link;

	LinkIteratorForLinkImpl(Network network) {
		this.network = network;
	}

	@Override
	public void setLinkId(int linkId) {
		this.linkId = linkId;
	}

	@Override
	public boolean next() {
		// Re-reads the link set by setLinkId, so repeated calls return the same result rather than
		// advancing.
		link = network.getLinkAttributes(linkId);
		return link!=null;
	}

	@Override
	public int getLinkId() {
		return linkId;
	}

	@Override
	public int getStartNodeId() {
		// Throws NullPointerException unless the last next() returned true.
		return link.getStartNodeId();
	}

	@Override
	public int getEndNodeId() {
		return link.getEndNodeId();
	}

	@Override
	public int getCost() {
		return link.getCost();
	}
}
