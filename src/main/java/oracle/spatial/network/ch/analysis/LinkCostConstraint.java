package oracle.spatial.network.ch.analysis;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.network.ch.model.InternalExternalCostConverter;
import oracle.spatial.network.ch.model.LinkIterator;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.util.IntRange;

/**
 * Constraint comparing the internal cost of each link against a cost value.
 */
class LinkCostConstraint implements Constraint
{
    private NumberComparisonOperator comparisonOperator;
    /**
     * The default is always overwritten by the constructor.
     */
    private int costConstraint = Integer.MIN_VALUE;
    LinkIterator linkIterator;

    LinkCostConstraint( 
        NumberComparisonOperator comparisonOperator, double cost, 
        InternalExternalCostConverter costConverter, Network network
    ) {
        this.comparisonOperator = comparisonOperator;
        // The cutoff is converted once, here. Every check then compares internal int costs against
        // this fixed value.
        costConstraint = costConverter.externalToInternalCost( cost );
        // Every check repositions this one iterator, so checks on one instance must run one at a
        // time.
        linkIterator = network.newLinkIterator();
    }

    /**
     * Returns true if the cost of the next link of the search context satisfies the 
     * comparison, and false otherwise.
     * 
     * @param searchContext The search context.
     * 
     * @return True if the next link satisfies the comparison, and false otherwise.
     */
    public boolean isNextNodeSatisfied( SearchContext searchContext )
    {
        // The iterator is moved to the next link before its cost is read.
        linkIterator.setLinkId( searchContext.getNextLinkId() );
        return isCostValid( linkIterator.getCost(), comparisonOperator, costConstraint );
    }

    /**
     * This is shared by every check in the class. It compares two ints already in internal metric.
     */
    static public boolean isCostValid(
        int cost, NumberComparisonOperator comparisonOperator, int costConstraint
    ) {
        boolean isLinkValid = false;

        switch ( comparisonOperator ) {
            case EQ:
                isLinkValid = ( cost == costConstraint );
                break;
            case GT:
                isLinkValid = ( cost > costConstraint );
                break;
            case GE:
                isLinkValid = ( cost >= costConstraint );
                break;
            case LT:
                isLinkValid = ( cost < costConstraint );
                break;
            case LE:
                isLinkValid = ( cost <= costConstraint );
                break;
            default:
                // default is NE (not equal)
                isLinkValid = ( cost != costConstraint );
        }

        return isLinkValid;
    }

    /**
     * Always returns false.
     * 
     * @param searchContext The search context.
     * @return Always false.
     */
    public boolean isCurrNodeRevisitable( SearchContext searchContext )
    {
        return false;
    }

    /**
     * Returns the internal cost of the given link in internal cost metric.
     *
     * @param linkId Link number.
     *
     * @return cost of the given link in internal cost metric.
     */
    private int getLinkCost( int linkId )
    {
        // This moves the shared iterator, so its position after the call is this link.
        linkIterator.setLinkId( linkId );
        return linkIterator.getCost();
    }

    /**
     * Returns true if the given path is valid, and false otherwise. This is accomplished by
     * checking whether each link in the path is valid.
     *
     * @param path Path to test for feasibility.
     * @return True if and only if the given path is feasible.
     */
    public boolean isValid(Path path)
    {
        // A path of depth 0 is valid. The loop stops at the first link whose cost fails the
        // comparison.
        int depth = path.getDepth();
        for ( int i = 0; i < depth; i++ ) {
            if (
                isCostValid( 
                    getLinkCost( path.getLinkId( i ) ), comparisonOperator, costConstraint
                ) == false 
            ) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the ranges of consecutive invalid links in the given path.
     *
     * @param path Path to test for feasibility.
     * @return Invalid link ranges (start inclusive, end exclusive); empty if the path is 
     * feasible, null if the path is null.
     */
    public IntRange[] getInvalidPathSegments( Path path )
    {
        if ( path == null ) {
            return null;
        }

        List<IntRange> invalidSegments = new ArrayList<IntRange>();
        int depth = path.getDepth();
        // -1 means no invalid run is open.
        int segmentStart = -1;
        int segmentEnd = -1;

        for ( int i = 0; i < depth; i++ ) {
            if (
                isCostValid(
                    getLinkCost( path.getLinkId( i ) ), comparisonOperator, costConstraint
                ) == false
            ) {
                if ( segmentStart == -1 ) {
                    segmentStart = i;
                }

                // segmentEnd is the last invalid index, so each range ends at segmentEnd + 1
                // (exclusive).
                segmentEnd = i;
            } else {
                if ( segmentStart != -1 ) {
                    invalidSegments.add( 
                        new IntRange( segmentStart, segmentEnd + 1 ) 
                    );
                }

                // A valid link closes any open run.
                segmentStart = -1;
            }
        }

        // If the last segment is invalid, we still need to add it now.

        if ( segmentStart != -1 ) {
            // This closes a run that reaches the last link.
            invalidSegments.add( 
                new IntRange( segmentStart, segmentEnd + 1 ) 
            );
        }

        IntRange[] invalidPathSegments = 
            invalidSegments.toArray( new IntRange[ 0 ] );

        return invalidPathSegments;
    }

    /**
     * Returns true if the cost of the link at the given index in the given path violates 
     * the constraint, otherwise false.
     *
     * @param linkIndex Link index of link to test.
     * @param path Path containing the link.
     * @return True if the link at the given index is invalid, otherwise false.
     */
    public boolean isStartRestricted( int linkIndex, Path path )
    {
        // linkIndex must lie in 0..depth-1; no bounds check is made here.
        return isCostValid( 
            getLinkCost( path.getLinkId( linkIndex ) ), comparisonOperator, costConstraint
        ) == false;
    }

    /**
     * Returns true if the cost of the link ending at the given index in the given path 
     * violates the constraint, otherwise false.
     *
     * @param linkEndIndex Link index plus one.
     * @param path Path containing the link.
     * @return True if the link at index linkEndIndex - 1 is invalid, otherwise false.
     */
    public boolean isEndRestricted( int linkEndIndex, Path path )
    {
        // linkEndIndex must lie in 1..depth, since it is reduced by one before the lookup.
        return isCostValid( 
            getLinkCost( path.getLinkId( linkEndIndex - 1 ) ), comparisonOperator, costConstraint
        ) == false;
    }
}
