/*
 * Two-way mapping between long external ids and int internal ids, with insertion, size and
 * iteration over id pairs.
 */
package oracle.spatial.network.ch.model;

import java.util.Iterator;

public interface InternalExternalIdMap
{
    int addExternalId(long externalId);
    int getInternalId(long externalId);
    long getExternalId(int internalId);
    int size();
    Iterator<Entry> entries();

    public static interface Entry
    {
        int getInternalId();
        long getExternalId();
    }
}
