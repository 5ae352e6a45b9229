/*
 * Keeps shortcut details for a dense block of link ids in three parallel int arrays, one slot per
 * shortcut, indexed by linkId minus minShortcutLinkId. Callers size it with the public constructor
 * and fill it with put. They test ids with isShortcutLink before looking them up, and persist the
 * map with write and read, which share one layout.
 */
package oracle.spatial.network.ch.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ShortcutLinkMap {

  /**
   * Smallest shortcut link id: with 1000 and 5 slots, ids 1000 to 1004 are shortcuts stored at
   * indexes 0 to 4.
   */
  private int minShortcutLinkId;

  private int[] contractedNodeIds;
  private int[] contractedLinkIds1;
  private int[] contractedLinkIds2;

  /**
   * Wraps the given arrays without copying; read uses it. All three arrays must have the same
   * length.
   */
  ShortcutLinkMap(final int minShortcutLinkId, final int[] contractedNodeIds, final int[] contractedLinkIds1,
      final int[] contractedLinkIds2) {
    this.minShortcutLinkId = minShortcutLinkId;
    this.contractedNodeIds = contractedNodeIds;
    this.contractedLinkIds1 = contractedLinkIds1;
    this.contractedLinkIds2 = contractedLinkIds2;
  }

  /**
   * The arrays start at zero, so a slot never passed to put reads as node 0 with links 0 and 0.
   */
  public ShortcutLinkMap(final int minShortcutLinkId, final int ct) {
    this.minShortcutLinkId = minShortcutLinkId;
    this.contractedNodeIds = new int[ct];
    this.contractedLinkIds1 = new int[ct];
    this.contractedLinkIds2 = new int[ct];
  }

  public int getMinimumShortcutLinkId() {
    return this.minShortcutLinkId;
  }

  public void put(final int linkId, final int contractedNodeId, final int contractedLinkId1,
      final int contractedLinkId2) {
    // An id below the minimum or past the last slot throws ArrayIndexOutOfBoundsException.
    final int index = linkId - this.minShortcutLinkId;
    this.contractedNodeIds[index] = contractedNodeId;
    this.contractedLinkIds1[index] = contractedLinkId1;
    this.contractedLinkIds2[index] = contractedLinkId2;
  }

  public boolean isShortcutLink(final int linkId) {
    // Half-open range [min, min + size): with min 1000 and size 5, 1004 is a shortcut and 1005 is
    // not.
    return linkId >= this.minShortcutLinkId && linkId < this.minShortcutLinkId + this.contractedNodeIds.length;
  }

  /**
   * Allocates a new ShortcutLinkInfo on each call; the single-field getters below avoid that.
   */
  public ShortcutLinkInfo getParentLinks(final int linkId) {
    final int index = linkId - this.minShortcutLinkId;
    return new ShortcutLinkInfo(this.contractedNodeIds[index], this.contractedLinkIds1[index],
        this.contractedLinkIds2[index]);
  }

  public int getContractedNodeId(final int linkId) {
    final int index = linkId - this.minShortcutLinkId;
    return this.contractedNodeIds[index];
  }

  public int getContractedLinkId1(final int linkId) {
    final int index = linkId - this.minShortcutLinkId;
    return this.contractedLinkIds1[index];
  }

  public int getContractedLinkId2(final int linkId) {
    final int index = linkId - this.minShortcutLinkId;
    return this.contractedLinkIds2[index];
  }
  
  public int size() {
    return this.contractedNodeIds.length;
  }
  
  /**
   * Writes the minimum id and the slot count, then node id, link 1 and link 2 per slot, all as
   * 4-byte ints. Size 5 writes 8 + 5 * 12 = 68 bytes.
   */
  public void write(final DataOutput out) throws IOException {
    out.writeInt(this.minShortcutLinkId);
    out.writeInt(this.contractedNodeIds.length);
    for (int i = 0; i < this.contractedNodeIds.length; i++) {
      out.writeInt(this.contractedNodeIds[i]);
      out.writeInt(this.contractedLinkIds1[i]);
      out.writeInt(this.contractedLinkIds2[i]);
    }
  }
  
  /**
   * Reads the layout in the order write uses. A negative count throws NegativeArraySizeException,
   * and a short stream throws EOFException.
   */
  public static ShortcutLinkMap read(final DataInput in) throws IOException {
    final int minShortcutLinkId = in.readInt();
    final int ct = in.readInt();
    final int[] contractedNodeIds = new int[ct];
    final int[] contractedLinkIds1 = new int[ct];
    final int[] contractedLinkIds2 = new int[ct];
    for (int i = 0; i < ct; i++) {
      contractedNodeIds[i] = in.readInt();
      contractedLinkIds1[i] = in.readInt();
      contractedLinkIds2[i] = in.readInt();
    }
    return new ShortcutLinkMap(minShortcutLinkId, contractedNodeIds, contractedLinkIds1, contractedLinkIds2);
  }
  
}
