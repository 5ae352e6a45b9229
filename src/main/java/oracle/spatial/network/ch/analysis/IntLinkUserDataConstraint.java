package oracle.spatial.network.ch.analysis;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.io.IntUserDataReader;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.util.IntRange;
import oracle.spatial.util.Logger;

/**
 * Defines an int link user data constraint.
 */
public class IntLinkUserDataConstraint implements Constraint
{
    /**
     * Used only to record read failures in isLinkValid.
     */
    private static final Logger logger = 
        Logger.getLogger( IntLinkUserDataConstraint.class.getName() );

    private IntUserDataReader userDataReader;
    private NumberComparisonOperator comparisonOperator;
    private int value;

    /**
     * Constructs the constraint from a reader, a comparison operator and a value.
     * 
     * @param userDataReader The int reader that reads the user data of interest.
     * @param comparisonOperator The comparison operator (for example, EQ (equal), 
     * GT (greater than), etc.).
     * @param value The value to compare the link user data against.
     */
    public IntLinkUserDataConstraint( 
        IntUserDataReader userDataReader, NumberComparisonOperator comparisonOperator,
        int value
    ) {
        this.userDataReader = userDataReader;
        this.comparisonOperator = comparisonOperator;
        this.value = value;
    }

    /**
     * Returns true if the user data of the given link satisfies the given comparison, and 
     * false otherwise. If the user data cannot be read, the link is treated as valid.
     * 
     * @param linkId Row number to read the link user data from.
     * @param userDataReader Link user data reader.
     * @param comparisonOperator Comparison operator.
     * @param value Value to compare against.
     * 
     * @return True if the given link id satisfies the given comparison, and false
     * otherwise.
     */
    /*package*/ static boolean isLinkValid( 
        int linkId, IntUserDataReader userDataReader,
        NumberComparisonOperator comparisonOperator,
        int value
    ) {
        // Every branch below assigns a value, so this default is never returned.
        boolean isLinkValid = false;

        // The sentinel is tested first, so the reader is never asked for a row with that id.
        if ( linkId == Integer.MIN_VALUE ) {

            // a link id of MIN_VALUE is always treated as valid

            isLinkValid = true;
        } else {
            try {
                // The value is read on every call, with no caching.
                int readValue = userDataReader.readInt( linkId );
                // All comparisons are exact int comparisons against the unconverted value.
                switch ( comparisonOperator ) {
                    case EQ:
                        isLinkValid = ( readValue == value );
                        break;
                    case GT:
                        isLinkValid = ( readValue > value );
                        break;
                    case GE:
                        isLinkValid = ( readValue >= value );
                        break;
                    case LT:
                        isLinkValid = ( readValue < value );
                        break;
                    case LE:
                        isLinkValid = ( readValue <= value );
                        break;
                    // The default branch handles NE and any other operator value.
                    default:
                        isLinkValid = ( readValue != value );
                }
            } catch ( NetworkAccessException nae ) {
                logger.error( nae );
                isLinkValid = true;
            }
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
        // This constraint never lets a search revisit a node.
        return false;
    }

    /**
     * Returns true if the next link of the search context satisfies the comparison, and 
     * false otherwise.
     * 
     * @param searchContext The search context.
     * @return True if the next link satisfies the comparison, and false otherwise.
     */
    public boolean isNextNodeSatisfied( SearchContext searchContext )
    {
        // The next link's id comes from the search context and goes through the same check used
        // for paths.
        return isLinkValid( 
            searchContext.getNextLinkId(), userDataReader, comparisonOperator, value
        );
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
        // A path of depth 0 is valid. The loop stops at the first invalid link.
        int depth = path.getDepth();
        for ( int i = 0; i < depth; i++ ) {
            if (
                isLinkValid( 
                    path.getLinkId( i ), userDataReader, comparisonOperator, value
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
                isLinkValid( 
                    path.getLinkId( i ), userDataReader, comparisonOperator, value
                ) == false
            ) {
                if ( segmentStart == -1 ) {
                    segmentStart = i;
                }

                // segmentEnd is the last invalid index, so each range ends at segmentEnd + 1. For
                // example, validity [bad, ok, bad, bad] gives [0,1) and [2,4).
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
     * Returns true if the link at the given index in the given path is invalid, otherwise 
     * false.
     *
     * @param linkIndex Link index of link to test.
     * @param path Path containing the link.
     * @return True if the link at the given index is invalid, otherwise false.
     */
    public boolean isStartRestricted( int linkIndex, Path path )
    {
        // linkIndex must lie in 0..depth-1; no bounds check is made here.
        return isLinkValid( 
            path.getLinkId( linkIndex ), userDataReader, comparisonOperator, value
        ) == false;
    }

    /**
     * Returns true if the link ending at the given index in the given path is invalid, 
     * otherwise false.
     *
     * @param linkEndIndex Link index plus one.
     * @param path Path containing the link.
     * @return True if the link at index linkEndIndex - 1 is invalid, otherwise false.
     */
    public boolean isEndRestricted( int linkEndIndex, Path path )
    {
        // linkEndIndex must lie in 1..depth, since it is reduced by one before the lookup.
        return isLinkValid( 
            path.getLinkId( linkEndIndex - 1 ), userDataReader, comparisonOperator, value
        ) == false;
    }
}
