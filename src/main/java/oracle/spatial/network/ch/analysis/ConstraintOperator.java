package oracle.spatial.network.ch.analysis;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.util.IntRange;
import oracle.spatial.util.Logger;

/**
 * <b>Only for internal use.</b><br>
 * This class can perform boolean operations on network {@link Constraint}s.
 * 
 */
public class ConstraintOperator {

  private static final Logger logger = Logger.getLogger(ConstraintOperator.class.getName());
  private static final int AND = 1;
  private static final int OR = 2;
  private static final int NOT = 3;

  /**
   * Combines network constraints by performing AND boolean operator on them:<br>
   * i.e. isNextNodeSatisfied() returns true if all the underlying constraints are implying true on
   * the specified next node (this may imply false for other constraints), and so on.
   * 
   * @param validators network constraints on which AND operator is to be performed. Every single
   *          one of them can determine invalid path segments in the network, for which
   *          {@link Constraint#isNextNodeSatisfied} returned false.
   * @return a new instance of the Constraint interface, whose isNextNodeSatisfied is implying true,
   *         if all the underlying network validators are implying true on it for the specified next
   *         node. isNextNodeSatisfied for the returned constraint might imply false for the sets
   *         of nodes, which lead to paths determined as valid by its underlying constraint.
   */
  public static Constraint and(Constraint[] validators) {
    // Null entries are skipped only by isNextNodeSatisfied and isCurrNodeRevisitable of the
    // combined constraint; its other methods call every entry.
    return new AndCombinedConstraint(validators);
  }

  /**
   * Combines constraints by performing OR boolean operator on them:<br>
   * i.e. isNextNodeSatisfied() returns true if at least one of the underlying constraints are implying true on
   * the specified next node, and so on.
   * 
   * @param constraints network constraints on which OR operator is to be performed. Every single
   *          one of them can determine invalid path segments in the network, for which
   *          {@link Constraint#isNextNodeSatisfied} returned false.
   * @return a new instance of the Constraint interface, whose isNextNodeSatisfied is implying true,
   *         if at least one of the underlying network validators is implying true on it for the specified next node.
   */
  public static Constraint or(Constraint[] constraints, Network network) {
    return new OrCombinedConstraint(constraints, network);
  }

  /**
   * Combines constraints by performing NOT boolean operator on them:<br>
   * i.e. isNextNodeSatisfied() returns true if the underlying constraints is implying false (this is so called
   * anti-constraint) on the specified next node, and so on.
   * 
   * @param constraint network constraint on which NOT operator is to be performed. It can determine invalid path segments in the network, for which
   *          {@link Constraint#isNextNodeSatisfied} returned false.
   * @return a new instance of the Constraint interface, whose isNextNodeSatisfied is implying true,
   *         if the underlying constraint is implying false on it for the specified next node.
   */
  public static Constraint not(Constraint constraint, Network network) {
    return new NotCombinedConstraint(constraint, network);
  }

  /**
   * Replays the path forward one link at a time: step i has node i as current and link i into node
   * i+1 as next. All path costs are 0 and no next cost is set. The path's depth is its link count,
   * so the path has depth + 1 nodes; a depth of 0 is valid.
   */
  static boolean isValid(Path path, Constraint validator, Network network) {
    SearchContextImpl context = new SearchContextImpl();
    context.setDirection(Direction.FORWARD);
    context.setNetwork(network);
    int prevId = Integer.MIN_VALUE;
    PathToNode prevNode = null;
    int pathLength = path.getDepth();
    for (int i = 0; i < pathLength; i++) {
      prevNode = new PathToNodeImpl(path.getNodeId(i), i, prevId, prevNode, 0);
      context.setPathToCurrNode(prevNode);
      prevId = path.getLinkId(i);
      context.setNextLinkId(prevId);
      context.setNextNodeId(path.getNodeId(i + 1));
      if (!validator.isNextNodeSatisfied(context)) {
        return false;
      }
    }
    return true;
  }

  /**
   * A null path gives null. Consecutive failing steps form one range from the first failing link
   * index to one past the last. Example: steps 2 and 3 fail on a 5-link path, giving IntRange(2,
   * 4), which spans nodes 2 to 4.
   */
  static IntRange[] getInvalidPathSegments(Path path, Constraint validator, Network network) {
    if (path == null) {
      return null;
    }
    int pathLength = path.getDepth();
    List<IntRange> invalidSegmentList = new ArrayList<IntRange>();
    int start = -1;
    int end = -1;
    SearchContextImpl context = new SearchContextImpl();
    context.setDirection(Direction.FORWARD);
    context.setNetwork(network);
    int prevId = Integer.MIN_VALUE;
    PathToNodeImpl prevNode = null;
    for (int i = 0; i < pathLength; i++) {
      PathToNodeImpl currNode = new PathToNodeImpl(path.getNodeId(i), i, prevId, prevNode, 0);
      context.setPathToCurrNode(currNode);
      prevNode = currNode;
      prevId = path.getLinkId(i);
      context.setNextLinkId(prevId);
      context.setNextNodeId(path.getNodeId(i + 1));
      if (!validator.isNextNodeSatisfied(context)) {
        if (start == -1) {
          start = i;
        }
        end = i;
      } else {
        // A satisfied step closes any open failing run.
        if (start != -1) {
          invalidSegmentList.add(new IntRange(start, end + 1));
        }
        start = -1;
      }
    }
    // an invalid segment reaching the end of the path
    if (start != -1) {
      invalidSegmentList.add(new IntRange(start, end + 1));
    }
    return invalidSegmentList.toArray(new IntRange[0]);
  }

  private static boolean isNodeRestricted(int nodeIndex, Path path, Constraint validator,
      Network network) {

    SearchContextImpl context = new SearchContextImpl();
    context.setDirection(Direction.FORWARD);
    context.setNetwork(network);
    int prevId = Integer.MIN_VALUE;
    PathToNodeImpl prevNode = null;

    for (int i = 0; i < nodeIndex; i++) {
      prevNode = new PathToNodeImpl(path.getNodeId(i), i, prevId, prevNode, 0);
      prevId = path.getLinkId(i);
    }
    context.setPathToCurrNode(prevNode);
    context.setNextLinkId(prevId);
    context.setNextNodeId(nodeIndex);
    return validator.isNextNodeSatisfied(context);

  }

  /**
   * A step is allowed only if every constraint allows it.
   */
  private static class AndCombinedConstraint implements Constraint {

    private Constraint[] constraints;

    AndCombinedConstraint(Constraint[] constraints) {
      this.constraints = constraints;
    }

    public boolean isNextNodeSatisfied(SearchContext context) {
      for (int i = 0; i < constraints.length; i++) {
        if (constraints[i] != null && !constraints[i].isNextNodeSatisfied(context)) {
          return false;
        }
      }
      return true;
    }

    /**
     * A single revisitable constraint is enough to keep the node open.
     */
    public boolean isCurrNodeRevisitable(SearchContext context) {
      for (int i = 0; i < constraints.length; i++) {
        if (constraints[i] != null && constraints[i].isCurrNodeRevisitable(context)) {
          return true;
        }
      }
      return false;
    }

    public boolean isValid(Path path) {
      for (int i = 0; i < constraints.length; i++) {
        if (!constraints[i].isValid(path)) {
          return false;
        }
      }
      return true;
    }

    public IntRange[] getInvalidPathSegments(Path path) {
      List<IntRange[]> invalidSegments = new ArrayList<IntRange[]>();
      for (int i = 0; i < constraints.length; i++) {
        IntRange[] invalidSegs = constraints[i].getInvalidPathSegments(path);

        // The debug message is built only when the logger level check passes.
        if (invalidSegs != null && invalidSegs.length > 0
            && logger.getLevel() <= 3) {
          logger.debug("Validator " + i + " " + constraints[i].getClass().getName()
              + " failed with invalid segments: ");
          AnalysisUtility.logInvalidSegments(logger, invalidSegs);
        }

        // Each constraint's segments are merged on their own first, then all lists are merged
        // together.
        invalidSegments.add(AnalysisUtility.mergeOverlappingSegments(invalidSegs, 0));
      }
      return AnalysisUtility.mergeOverlappingSegmentsList(invalidSegments, 0);
    }

    /**
     * Restricted if any constraint restricts; OR requires all of them, and NOT inverts, in line
     * with the boolean rules.
     */
    public boolean isStartRestricted(int nodeCount, Path path) {
      for (int i = 0; i < constraints.length; i++) {
        if (constraints[i].isStartRestricted(nodeCount, path)) {
          return true;
        }
      }
      return false;
    }

    public boolean isEndRestricted(int nodeCount, Path path) {
      for (int i = 0; i < constraints.length; i++) {
        if (constraints[i].isEndRestricted(nodeCount, path)) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * A step is allowed if any constraint allows it. Validity and invalid segments come from
   * replaying the path through this combined check, which is why the network is held.
   */
  private static class OrCombinedConstraint implements Constraint {

    private Constraint[] constraints;
    private Network network;

    OrCombinedConstraint(Constraint[] constraints, Network network) {
      this.constraints = constraints;
      this.network = network;
    }

    public boolean isNextNodeSatisfied(SearchContext context) {
      for (int i = 0; i < constraints.length; i++) {
        if (constraints[i].isNextNodeSatisfied(context)) {
          return true;
        }
      }
      return false;
    }

    public boolean isCurrNodeRevisitable(SearchContext context) {
      for (int i = 0; i < constraints.length; i++) {
        if (constraints[i] != null && constraints[i].isCurrNodeRevisitable(context)) {
          return true;
        }
      }
      return false;
    }

    public boolean isStartRestricted(int nodeCount, Path path) {
      for (int i = 0; i < constraints.length; i++) {
        if (!constraints[i].isStartRestricted(nodeCount, path)) {
          return false;
        }
      }
      return true;
    }

    public boolean isEndRestricted(int nodeCount, Path path) {
      for (int i = 0; i < constraints.length; i++) {
        if (!constraints[i].isEndRestricted(nodeCount, path)) {
          return false;
        }
      }
      return true;
    }

    public boolean isValid(Path path) {
      return ConstraintOperator.isValid(path, this, network);
    }

    public IntRange[] getInvalidPathSegments(Path path) {
      return ConstraintOperator.getInvalidPathSegments(path, this, network);
    }
  }

  private static class NotCombinedConstraint implements Constraint {

    private Constraint constraint;
    private Network network;

    NotCombinedConstraint(Constraint constraint, Network network) {
      this.constraint = constraint;
      this.network = network;
    }

    public boolean isNextNodeSatisfied(SearchContext context) {
      return !constraint.isNextNodeSatisfied(context);
    }

    /**
     * Revisitability is passed through unchanged, not inverted.
     */
    public boolean isCurrNodeRevisitable(SearchContext context) {
      return constraint.isCurrNodeRevisitable(context);
    }

    public boolean isStartRestricted(int nodeCount, Path path) {
      return !constraint.isStartRestricted(nodeCount, path);
    }

    public boolean isEndRestricted(int nodeCount, Path path) {
      return !constraint.isEndRestricted(nodeCount, path);
    }

    public boolean isValid(Path path) {
      return ConstraintOperator.isValid(path, this, network);
    }

    public IntRange[] getInvalidPathSegments(Path path) {
      return ConstraintOperator.getInvalidPathSegments(path, this, network);
    }
  }
}
