package oracle.spatial.network.ch.analysis;

import java.util.ArrayList;

import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.util.IntHashSet;
import oracle.spatial.network.util.IntRange;

/** Implementation of Constraint which is satisfied if and only if 
 * the next link is included in a certain set of links. */
class PermittedLinksConstraint implements Constraint {

  private IntHashSet permittedLinkIdSet = new IntHashSet();

  PermittedLinksConstraint(long[] permittedLinkIds, InternalExternalIdMap map) {
    for (int i = 0; i < permittedLinkIds.length; i++) {
      // External link ids are mapped to internal ids; the int[] constructor stores ids as given.
      permittedLinkIdSet.add(map.getInternalId(permittedLinkIds[i]));
    }
  }

  PermittedLinksConstraint(int[] permittedLinkIds) {
    for (int i = 0; i < permittedLinkIds.length; i++) {
      permittedLinkIdSet.add(permittedLinkIds[i]);
    }
  }

  public boolean isNextNodeSatisfied(SearchContext searchContext) {
    int nextLinkId = searchContext.getNextLinkId();
    // A next link id of Integer.MIN_VALUE passes without a set lookup.
    return (nextLinkId == Integer.MIN_VALUE) || permittedLinkIdSet.contains(nextLinkId);
  }

  public boolean isCurrNodeRevisitable(SearchContext searchContext) {
    return false;
  }

  public IntHashSet getPermittedLinkIdSet() {
    return permittedLinkIdSet;
  }


  /** Determines whether a given path uses only the permitted links.
   *
   * @param path a path
   * @return true if and only if the given path uses only the permitted links.
   */
  public boolean isValid(Path path) {
    // An empty permitted set imposes no restriction here.
    if (path == null || permittedLinkIdSet.size() == 0) return true;

    int depth = path.getDepth();
    for (int i = 0; i < depth; i++) {
      int linkId = path.getLinkId(i);
      if (!permittedLinkIdSet.contains(linkId)) {
        return false;
      }
    }
    return true;
  }


  /** Returns invalid path segments which result from the use of non-permitted links. */
  public IntRange[] getInvalidPathSegments(Path path) {
    if (path == null || path.getDepth() == 0) return null;
    if (permittedLinkIdSet.size() == 0) return new IntRange[]{new IntRange(0, path.getDepth())};
    ArrayList<IntRange> ranges = new ArrayList<IntRange>();
    int start = -1;
    int end = -1;
    int depth = path.getDepth();
    for (int i = 0; i < depth; i++) {
      int linkId = path.getLinkId(i);
      if (!permittedLinkIdSet.contains(linkId)) {
        if (start == -1) start = i;
        end = i;
      } else {
        if (start != -1) {
          // Ranges hold link positions, start inclusive and end exclusive. With links at positions
          // 1 and 2 not permitted, the range is (1, 3).
          ranges.add(new IntRange(start, end + 1));
        }
        start = -1;
      }
    }
    if (start != -1) {
      ranges.add(new IntRange(start, end + 1));
    }
    return ranges.toArray(new IntRange[0]);
  }

  public boolean isStartRestricted(int pos, Path path) {
    return !permittedLinkIdSet.contains(path.getLinkId(pos));
  }

  public boolean isEndRestricted(int pos, Path path) {
    // pos is a node position; the link arriving at node pos has index pos - 1.
    return !permittedLinkIdSet.contains(path.getLinkId(pos - 1));
  }
}
