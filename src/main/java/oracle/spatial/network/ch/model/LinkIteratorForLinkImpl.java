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
	private boolean isRead;

	LinkIteratorForLinkImpl(Network network) {
		this.network = network;
	}

	@Override
	public void setLinkId(int linkId) {
		this.linkId = linkId;
		isRead = false;
	}

	@Override
	public boolean next() {
		// The first call after setLinkId reads that link; each later call moves on by one.
		if (isRead && ++linkId >= network.getNumberOfLinks())
			return false;
		isRead = true;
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
