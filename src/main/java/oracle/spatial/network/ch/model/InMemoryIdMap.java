/*
 * Growable two-way id map: addExternalId appends to a list, and the list position becomes the
 * internal id, so ids run densely from 0 in insertion order. A hash map gives the reverse lookup.
 * Long.MIN_VALUE and Integer.MIN_VALUE are passed through as "no id" sentinels. entries walks the
 * list in internal id order.
 */
package oracle.spatial.network.ch.model;

import java.util.Iterator;

import oracle.spatial.network.util.LongArrayList;
import oracle.spatial.network.util.LongToIntHashMap;

public class InMemoryIdMap implements InternalExternalIdMap
{
	private LongArrayList internalToExternal;
	private LongToIntHashMap externalToInternal;

	public InMemoryIdMap()
	{
	    super();
	    internalToExternal = new LongArrayList();
	    externalToInternal = new LongToIntHashMap();
	}
	
	/**
	 * Uses both structures as given, so the caller must keep them consistent with each other.
	 */
	public InMemoryIdMap(LongArrayList internalToExternal, LongToIntHashMap externalToInternal)
	{
		this.internalToExternal = internalToExternal;
		this.externalToInternal = externalToInternal;
	}

	@Override
	public int addExternalId(long externalId)
	{
		// The new id is the current size; after adding 500 and 700, adding 900 returns 2. Adding
		// the same external id again appends it once more and gives it a further internal id.
		int internalId = internalToExternal.size();
		internalToExternal.add(externalId);
		externalToInternal.put(externalId, internalId);
		return internalId;
	}
	
	public void compact()
	{
	    // Trims only the list's capacity; the hash map is left as it is.
	    internalToExternal.trimToSize();
	}

	@Override
	public int getInternalId(long externalId)
	{
	    // Long.MIN_VALUE means "no id" and maps to Integer.MIN_VALUE without a lookup.
	    if (externalId != Long.MIN_VALUE)
	    {
	        return externalToInternal.get(externalId);
	    }
	    else
	    {
	        return Integer.MIN_VALUE;
	    }
	}

	@Override
	public long getExternalId(int internalId)
	{
        if (internalId != Integer.MIN_VALUE)
        {
            return internalToExternal.get(internalId);
        }
        else
        {
            return Long.MIN_VALUE;
        }
	}

    @Override
    public int size()
    {
        return internalToExternal.size();
    }

    @Override
    public Iterator<InternalExternalIdMap.Entry> entries()
    {
        return new Iterator<InternalExternalIdMap.Entry>()
        {
            private int nextInternalId = 0;
            // Captured when the iterator is created, so ids added afterwards are not visited.
            private int size = internalToExternal.size();

            @Override
            public boolean hasNext()
            {
                return nextInternalId < size; 
            }

            @Override
            public InMemoryIdMap.Entry next()
            {
                InMemoryIdMap.Entry entry = new Entry(nextInternalId, internalToExternal.get(nextInternalId));
                nextInternalId++;
                return entry;
            }

        };
    }

    /**
     * Immutable internal/external id pair produced by the iterator.
     */
    public static class Entry implements InternalExternalIdMap.Entry
    {
        private int internalId;
        
        private long externalId;
        
        public Entry(int internalId, long externalId)
        {
            super();
            this.internalId = internalId;
            this.externalId = externalId;
        }

        @Override
        public int getInternalId()
        {
            return internalId;
        }

        @Override
        public long getExternalId()
        {
            return externalId;
        }
    }
}
