/*
 * Restricts searches and checks paths by comparing each link's id against a fixed list of ids
 * given at construction. EQ and NE test whether the link's internal id is in a set built from the
 * listed external ids. GT, GE, LT and LE collapse the list into one bound and compare the link's
 * external id against it. The static isIdValid performs every test, so the per-step search check,
 * the whole-path check, the invalid-segment scan and the start/end restriction queries all apply
 * the same rule.
 */
package oracle.spatial.network.ch.analysis;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.util.IntHashSet;
import oracle.spatial.network.util.IntRange;

class LinkIdConstraint implements Constraint
{
    private InternalExternalIdMap idMap;
    private NumberComparisonOperator comparisonOperator;
    /**
     * Filled only for EQ and NE, and holds internal ids because the ids handed to isIdValid are
     * internal; it stays null for the range operators, which never read it.
     */
    private IntHashSet idSet = null;
    /**
     * The MAX_VALUE default leaves the upper side open unless LT or LE sets a bound.
     */
    private long maxId = Long.MAX_VALUE;
    /**
     * The MIN_VALUE default leaves the lower side open unless GT or GE sets a bound.
     */
    private long minId = Long.MIN_VALUE;

    LinkIdConstraint(NumberComparisonOperator comparisonOperator, long[] ids, InternalExternalIdMap idMap)
    {
        this.idMap = idMap;
        this.comparisonOperator = comparisonOperator;
        // EQ falls through to NE, so both share the same set construction.
        switch (comparisonOperator)
        {
            case EQ:
            case NE:
               idSet = new IntHashSet(ids.length);
        }         
        for (int i = 0; i < ids.length; i++)
        {
            // For GT and GE the largest id becomes the bound: GT over {5, 9} keeps minId 9, so
            // only links with external id above 9 pass. For LT and LE the smallest wins: LT over
            // {5, 9} gives maxId 5. An empty list leaves the open defaults.
            switch (comparisonOperator)
            {
                case GT:
                case GE:
                    minId = ids[i] > minId ? ids[i] : minId;
                break;
                case LT:
                case LE:
                    maxId = ids[i] < maxId ? ids[i] : maxId;
                break;
                default:
                    idSet.add(idMap.getInternalId(ids[i]));
            }
        }
    }

    @Override
    public boolean isNextNodeSatisfied(SearchContext context)
    {
        return isIdValid(context.getNextLinkId(), comparisonOperator, idSet, idMap, minId, maxId);
    }

    /**
     * linkId is an internal id. EQ and NE test it against the set directly, while the range
     * operators map it to its external id first, because the bounds were taken from external ids;
     * the default branch handles NE.
     */
    public static boolean isIdValid(int linkId, NumberComparisonOperator operator, IntHashSet set, InternalExternalIdMap map, 
        long minId, long maxId)
    {
        switch (operator)
        {
            case EQ:
                return set.contains(linkId);
            case GT:
                return (map.getExternalId(linkId) > minId); 
            case GE:
                return (map.getExternalId(linkId) >= minId); 
            case LT:
                return (map.getExternalId(linkId) < maxId); 
            case LE:
                return (map.getExternalId(linkId) <= maxId); 
            default:
                return !set.contains(linkId);
        }
    }

    @Override
    public boolean isCurrNodeRevisitable(SearchContext context)
    {
        // Under this constraint the current node is never reported as revisitable.
        return false;
    }

    public InternalExternalIdMap getIdMap() {
        return idMap;
    }

    public NumberComparisonOperator getComparisonOperator() {
        return comparisonOperator;
    }

    public IntHashSet getIdSet() {
        return idSet;
    }

    public long getMaxId() {
        return maxId;
    }

    public long getMinId() {
        return minId;
    }

    @Override
    public boolean isValid(Path path)
    {
        // A path of depth zero has no links to check and counts as valid.
        for (int i = 0; i < path.getDepth(); i++)
        {
            if (!isIdValid(path.getLinkId(i), comparisonOperator, idSet, idMap, minId, maxId))
                return false;
        }
        return true;
    }

    @Override
    public IntRange[] getInvalidPathSegments(Path path)
    {
        // A null path yields null rather than an empty array; a path with no invalid links yields
        // an empty array.
        if (path == null)
            return null;
        List segments = new ArrayList();
        int depth = path.getDepth();
        // segmentStart stays at -1 while the scan is outside a run of invalid links.
        int segmentStart = -1;
        int lastInvalid = -1;
        for (int linkIndex = 0; linkIndex < depth; linkIndex++)
        {
            if (!isIdValid(path.getLinkId(linkIndex), comparisonOperator, idSet, idMap, minId, maxId))
            {
                if (segmentStart == -1)
                    segmentStart = linkIndex;
                lastInvalid =  linkIndex;
            }
            else if (segmentStart != -1)
            {
                // Ranges end one past the last invalid link. With validity ok, bad, bad, ok, bad,
                // this step emits (1, 3) when link 3 is found valid.
                segments.add(new IntRange(segmentStart, lastInvalid + 1));
                segmentStart = -1;
            }
        }
        // Closes a run that reaches the last link; in the example above it adds (4, 5).
        if (segmentStart != -1)
            segments.add(new IntRange(segmentStart, lastInvalid + 1));
        
        return (IntRange[])segments.toArray(new IntRange[0]);
    }

    @Override
    public boolean isStartRestricted(int i, Path path)
    {
        // The start at position i is restricted when link i, the link leaving that position, fails
        // the test.
        return !isIdValid(path.getLinkId(i), comparisonOperator, idSet, idMap, minId, maxId);
    }

    @Override
    public boolean isEndRestricted(int i, Path path)
    {
        // The end at position i is restricted when link i-1, the link arriving at that position,
        // fails the test.
        return !isIdValid(path.getLinkId(i-1), comparisonOperator, idSet, idMap, minId, maxId);
    }    
}
