/*
 * Maps external ids to internal ids by subtracting a fixed start id, with no table: with start
 * 1000, external 1005 becomes internal 5 and back again. addExternalId stores nothing and returns
 * the same value as getInternalId. Differences outside the int range wrap in the cast.
 */
package oracle.spatial.network.ch.model;

import java.util.Iterator;

public class OffsetIdMap implements InternalExternalIdMap{
	private int offset = 0;
	public OffsetIdMap(int startId) {
		offset = startId;
	}
	@Override
	public int addExternalId(long externalId) {
		return (int)(externalId - offset);
	}

	@Override
	public int getInternalId(long externalId) {
		return (int)(externalId - offset);
	}

	@Override
	public long getExternalId(int internalId) {
		return internalId + offset;
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public Iterator<Entry> entries() {
		return null;
	}

}
