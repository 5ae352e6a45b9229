/* Stand-in for the vendor's oracle.spatial.network.lod.LongHashSet: a set of primitive longs (open addressing), written for this project. */
package oracle.spatial.network.lod;

public class LongHashSet
{
    private long[] keys = new long[16];
    private boolean[] used = new boolean[16];
    private int size;

    public LongHashSet()
    {
    }

    /** Returns true when the value was not yet in the set. */
    public boolean add(long value)
    {
        if ((size + 1) * 2 > keys.length)
        {
            grow();
        }
        int i = slot(value, keys, used);
        if (used[i])
        {
            return false;
        }
        used[i] = true;
        keys[i] = value;
        size++;
        return true;
    }

    public int size()
    {
        return size;
    }

    /** The values in no particular order. */
    public long[] toArray()
    {
        long[] result = new long[size];
        int n = 0;
        for (int i = 0; i < keys.length; i++)
        {
            if (used[i])
            {
                result[n++] = keys[i];
            }
        }
        return result;
    }

    private static int slot(long value, long[] keys, boolean[] used)
    {
        int mask = keys.length - 1;
        int i = Long.hashCode(value * 0x9E3779B97F4A7C15L) & mask;
        while (used[i] && keys[i] != value)
        {
            i = (i + 1) & mask;
        }
        return i;
    }

    private void grow()
    {
        long[] oldKeys = keys;
        boolean[] oldUsed = used;
        keys = new long[oldKeys.length * 2];
        used = new boolean[oldKeys.length * 2];
        for (int i = 0; i < oldKeys.length; i++)
        {
            if (oldUsed[i])
            {
                int j = slot(oldKeys[i], keys, used);
                used[j] = true;
                keys[j] = oldKeys[i];
            }
        }
    }
}
