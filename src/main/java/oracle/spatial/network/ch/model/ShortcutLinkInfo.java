/*
 * Value object describing how one shortcut was formed: its contracted node and the two link ids it
 * replaces. ShortcutLinkMap.getParentLinks returns it. Custom serialization writes exactly three
 * ints in a fixed order.
 */
package oracle.spatial.network.ch.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ShortcutLinkInfo implements Serializable {
	
	private int contractedNodeId = Integer.MIN_VALUE;
	private int contractedLinkId1 = Integer.MIN_VALUE;
	private int contractedLinkId2 = Integer.MIN_VALUE;
	
	public ShortcutLinkInfo(int contractedNodeId, int contractedLinkId1, int contractedLinkId2) {
		this.contractedNodeId = contractedNodeId;
		this.contractedLinkId1 = contractedLinkId1;
		this.contractedLinkId2 = contractedLinkId2;
	}

	public int getContractedNodeId() {
		return contractedNodeId;
	}
	
	public int getContractedLinkId1() {
		return contractedLinkId1;
	}

	public int getContractedLinkId2() {
		return contractedLinkId2;
	}

	/**
	 * readObject must read in this same order (node id, then link 1, then link 2); changing one
	 * method without the other mixes up the fields on reading.
	 */
	private void writeObject(final ObjectOutputStream out) throws IOException {
	  out.writeInt(this.contractedNodeId);
	  out.writeInt(this.contractedLinkId1);
	  out.writeInt(this.contractedLinkId2);
	}

	private void readObject(final ObjectInputStream in) throws IOException,
      ClassNotFoundException {
	  this.contractedNodeId = in.readInt();
	  this.contractedLinkId1 = in.readInt();
	  this.contractedLinkId2 = in.readInt();
	}

}
