/*
 * Read-only two-way id map over an array whose index is the internal id. The reverse lookup uses a
 * LongToIntBSTMap built from the same array. Long.MIN_VALUE and Integer.MIN_VALUE act as "no id"
 * sentinels and map to each other without any lookup. entries walks the array in internal id
 * order.
 */
package oracle.spatial.network.ch.model;

import java.util.Iterator;

import oracle.spatial.network.util.LongToIntBSTMap;
import oracle.spatial.util.Logger;

public class InMemoryBSTIdMap implements InternalExternalIdMap
{
    private static final Logger logger = Logger.getLogger(InMemoryBSTIdMap.class.getName());

    /**
     * Held by reference; the BST map is built from it once, so later writes to the array are not
     * reflected there.
     */
    private long[] internalToExternal;
    private LongToIntBSTMap externalToInternal;

    public InMemoryBSTIdMap(long[] internalToExternal)
    {
        super();
        this.internalToExternal = internalToExternal;
        externalToInternal = new LongToIntBSTMap(internalToExternal);
    }

    @Override
    public int addExternalId(long externalId)
    {
        // Every call throws; the map cannot grow.
        throw new RuntimeException("Read only implementation does not support change to the map!");
    }

    @Override
    public int getInternalId(long externalId)
    {
        if (externalId != Long.MIN_VALUE)
        {
            return externalToInternal.get(externalId);
        }
        return Integer.MIN_VALUE;
    }

    @Override
    public long getExternalId(int internalId)
    {
        if (internalId != Integer.MIN_VALUE)
        {
            return internalToExternal[internalId];
        }
        return Long.MIN_VALUE;
    }

    @Override
    public int size()
    {
        return internalToExternal.length;
    }

    @Override
    public Iterator<InternalExternalIdMap.Entry> entries()
    {
        return new Iterator<InternalExternalIdMap.Entry>()
        {
            private int nextInternalId = 0;
            // Captured when the iterator is created.
            private int size = internalToExternal.length;

            @Override
            public boolean hasNext()
            {
                return nextInternalId < size; 
            }

            @Override
            public InMemoryBSTIdMap.Entry next()
            {
                // Does not check hasNext; calling past the end throws
                // ArrayIndexOutOfBoundsException.
                InMemoryBSTIdMap.Entry entry = new Entry(nextInternalId, internalToExternal[nextInternalId]);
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
