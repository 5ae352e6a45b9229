/*
 * Rejects search steps and path links whose internal link id is in a fixed set built at
 * construction. During a search, isNextNodeSatisfied is asked about the link leading to the
 * candidate node. After a search, isValid, getInvalidPathSegments and the two restriction checks
 * scan a finished Path by link index from 0 to depth minus one. The set is the only state, and no
 * method here changes it after a constructor fills it.
 */
package oracle.spatial.network.ch.analysis;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.util.IntHashSet;
import oracle.spatial.network.util.IntRange;

class ProhibitedLinksConstraint implements Constraint {
    /**
     * Set of ids the user wants prohibited for any shortest path.
     */
    private IntHashSet prohibitedLinkIdSet;

    /**
     * Constructor.
     * @param externalLinkIds Array of link IDs in their external representation.
     * @param internalIdMap Map from external to internal representation.
     */
    ProhibitedLinksConstraint(long[] externalLinkIds,
                              InternalExternalIdMap internalIdMap) {
        // External ids are mapped one at a time, and a repeated id collapses into a single set
        // entry.
        prohibitedLinkIdSet = new IntHashSet();
        for (int i = 0; i < externalLinkIds.length; i++) {
            prohibitedLinkIdSet.add(internalIdMap.getInternalId(externalLinkIds[i]));
        }
    }

    /**
     * Constructor.
     * @param internalLinkIds Array of link IDs in their internal representation.
     */
    ProhibitedLinksConstraint(int[] internalLinkIds) {
        prohibitedLinkIdSet = new IntHashSet();
        for (int i = 0; i < internalLinkIds.length; i++) {
            prohibitedLinkIdSet.add(internalLinkIds[i]);
        }              
    }

    @Override
    public boolean isNextNodeSatisfied(SearchContext context) {
        // The step is refused when the link that would reach the next node is prohibited; the node
        // itself is not checked.
        return !prohibitedLinkIdSet.contains(context.getNextLinkId());
    }

    @Override
    public boolean isCurrNodeRevisitable(SearchContext context) {
        return false;
    }

    /**
     * Returns the set held by this constraint, not a copy, so changes made by a caller affect
     * later checks.
     */
    public IntHashSet getProhibitedLinkIdSet() {
        return prohibitedLinkIdSet;
    }

    public boolean isValid(Path path) {
        if (path == null || prohibitedLinkIdSet.size() == 0)
        {
            return true;
        }
        for (int i = 0, sz = path.getDepth(); i < sz; i++)
        {
            int id = path.getLinkId(i);
            if (prohibitedLinkIdSet.contains(id))
                return false;
        }
        return true;
    }

    public IntRange[] getInvalidPathSegments(Path path) {
        // A null path or an empty set yields null, while a path with no prohibited link yields an
        // empty array.
        if (path == null || prohibitedLinkIdSet.size() == 0)
        {
            return null;
        }
        List<IntRange> ir = new ArrayList<IntRange>();
        int start = -1;
        int end = -1;
        for (int i = 0, sz = path.getDepth(); i < sz; i++)
        {
            int id = path.getLinkId(i);
            if (prohibitedLinkIdSet.contains(id))
            {
                if (start == -1)
                    start = i;
                end = i;
            }
            else
            {
                if (start != -1)
                    ir.add(new IntRange(start, end+1));
                start = -1;
            }
        }
        if (start != -1)
            ir.add(new IntRange(start, end+1));
        return ir.toArray(new IntRange[0]);
    }
    
    public boolean isStartRestricted(int i, Path path)
    {
        return prohibitedLinkIdSet.contains(path.getLinkId(i));
    }

    public boolean isEndRestricted(int i, Path path)
    {
        // The link before position i is checked, so i must be at least 1.
        return prohibitedLinkIdSet.contains(path.getLinkId(i-1));
    }
}
