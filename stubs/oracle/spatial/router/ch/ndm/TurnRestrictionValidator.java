/*
 * Stand-in for the vendor's router turn-restriction validator, written for this project: a
 * search constraint that forbids the restricted turns, and a checker of link sequences.
 */
package oracle.spatial.router.ch.ndm;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.network.ch.analysis.Constraint;
import oracle.spatial.network.ch.analysis.PathToNode;
import oracle.spatial.network.ch.analysis.SearchContext;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.util.IntRange;

public class TurnRestrictionValidator implements Constraint {

    private final TurnRestrictions restrictions;
    private final InternalExternalIdMap linkIdMap;

    public TurnRestrictionValidator(TurnRestrictions restrictions, InternalExternalIdMap linkIdMap) {
        this.restrictions = restrictions;
        this.linkIdMap = linkIdMap;
    }

    private boolean isRestrictedInternal(int fromLinkId, int toLinkId) {
        return restrictions.isRestricted(linkIdMap.getExternalId(fromLinkId),
                linkIdMap.getExternalId(toLinkId));
    }

    @Override
    public boolean isNextNodeSatisfied(SearchContext context) {
        PathToNode pathToCurrNode = context.getPathToCurrNode();
        if (pathToCurrNode == null || pathToCurrNode.getPrevLinkId() < 0)
            return true;
        return !isRestrictedInternal(pathToCurrNode.getPrevLinkId(), context.getNextLinkId());
    }

    /** A node reached by a turn that may later be restricted stays open for other paths. */
    @Override
    public boolean isCurrNodeRevisitable(SearchContext context) {
        return true;
    }

    @Override
    public boolean isValid(Path path) {
        IntRange[] segments = getInvalidPathSegments(path);
        return segments == null || segments.length == 0;
    }

    /** Each restricted turn at positions i, i+1 gives the range (i, i+2), high exclusive. */
    @Override
    public IntRange[] getInvalidPathSegments(Path path) {
        if (path == null)
            return null;
        List<IntRange> ranges = new ArrayList<IntRange>();
        for (int i = 0; i + 1 < path.getDepth(); i++) {
            if (isRestrictedInternal(path.getLinkId(i), path.getLinkId(i + 1)))
                ranges.add(new IntRange(i, i + 2));
        }
        return ranges.toArray(new IntRange[0]);
    }

    /** Each restricted turn at positions i, i+1 gives the range (i, i+1), both ends inclusive. */
    public IntRange[] getInvalidPathSegments(long[] externalLinkIds) {
        List<IntRange> ranges = new ArrayList<IntRange>();
        for (int i = 0; i + 1 < externalLinkIds.length; i++) {
            if (restrictions.isRestricted(externalLinkIds[i], externalLinkIds[i + 1]))
                ranges.add(new IntRange(i, i + 1));
        }
        return ranges.toArray(new IntRange[0]);
    }

    @Override
    public boolean isStartRestricted(int i, Path path) {
        return i + 1 < path.getDepth() && isRestrictedInternal(path.getLinkId(i), path.getLinkId(i + 1));
    }

    @Override
    public boolean isEndRestricted(int i, Path path) {
        return i >= 2 && isRestrictedInternal(path.getLinkId(i - 2), path.getLinkId(i - 1));
    }
}
