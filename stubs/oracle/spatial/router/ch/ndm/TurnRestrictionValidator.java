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

    private long external(int linkId) {
        return linkIdMap.getExternalId(linkId);
    }

    private boolean isRestrictedInternal(int fromLinkId, int toLinkId) {
        return restrictions.isRestricted(external(fromLinkId), external(toLinkId));
    }

    /** The turn from the link into the current node onto the next link must not be prohibited. */
    @Override
    public boolean isNextNodeSatisfied(SearchContext context) {
        PathToNode pathToCurrNode = context.getPathToCurrNode();
        if (pathToCurrNode == null || pathToCurrNode.getPrevLinkId() < 0 || context.getNextLinkId() < 0)
            return true;
        return !isRestrictedInternal(pathToCurrNode.getPrevLinkId(), context.getNextLinkId());
    }

    /**
     * A node reached over a link with a prohibited turn out of it stays open, so a path arriving
     * over another link can still take that turn.
     */
    @Override
    public boolean isCurrNodeRevisitable(SearchContext context) {
        PathToNode pathToCurrNode = context.getPathToCurrNode();
        return pathToCurrNode != null && pathToCurrNode.getPrevLinkId() >= 0
                && restrictions.isRestrictedFrom(external(pathToCurrNode.getPrevLinkId()));
    }

    @Override
    public boolean isValid(Path path) {
        IntRange[] segments = getInvalidPathSegments(path);
        return segments == null || segments.length == 0;
    }

    /**
     * Node ranges, as the analyst reroutes them: a prohibited turn from link i onto link i + 1
     * gives (i, i + 2), the nodes of both links.
     */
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

    /**
     * Link index ranges into the given external ids, both ends inclusive: a prohibited turn from
     * link i onto link i + 1 gives (i, i + 1).
     */
    public IntRange[] getInvalidPathSegments(long[] externalLinkIds) {
        List<IntRange> ranges = new ArrayList<IntRange>();
        for (int i = 0; i + 1 < externalLinkIds.length; i++) {
            if (restrictions.isRestricted(externalLinkIds[i], externalLinkIds[i + 1]))
                ranges.add(new IntRange(i, i + 1));
        }
        return ranges.toArray(new IntRange[0]);
    }

    /** A detour cannot safely start at node i if some turn out of the link into it is prohibited. */
    @Override
    public boolean isStartRestricted(int i, Path path) {
        return i > 0 && i <= path.getDepth() && restrictions.isRestrictedFrom(external(path.getLinkId(i - 1)));
    }

    /** A detour cannot safely end at node i if some turn onto the link out of it is prohibited. */
    @Override
    public boolean isEndRestricted(int i, Path path) {
        return i >= 0 && i < path.getDepth() && restrictions.isRestrictedTo(external(path.getLinkId(i)));
    }
}
