package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.util.IntRange;

/**
 * <b>Only for internal use.</b><br>
 * This interface defines methods for network constraints.<br>
 * An implementing class offers the following possibilities:
 * <ul>
 * <li>to check network paths for the user-defined constraints and to split them into valid and
 * invalid segments
 * <li>to filter invalid paths from network searches
 * </ul>
 * 
 */
public interface Constraint {

  /**
   * Judged from the context's current path and the proposed next link, next node and cost.
   */
  boolean isNextNodeSatisfied(SearchContext context);

  /**
   * True keeps the current node unsettled, so other paths to it can still be expanded later.
   */
  boolean isCurrNodeRevisitable(SearchContext context);

  boolean isValid(Path path);

  IntRange[] getInvalidPathSegments(Path path);

  boolean isStartRestricted(int nodeId, Path path);

  boolean isEndRestricted(int nodeId, Path path);

}
