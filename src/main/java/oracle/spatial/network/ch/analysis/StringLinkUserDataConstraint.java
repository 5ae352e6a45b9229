/*
 * Filters links by comparing each link's string user data with a fixed value through one
 * StringComparisonOperator. isLinkValid holds all of the comparison logic and is reused by the
 * search callback, whole-path checks, the invalid-segment scan and the start and end restriction
 * checks. The link's text is the left operand for every operator except the SUBSTRING_OF family,
 * where the roles are swapped.
 */
package oracle.spatial.network.ch.analysis;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.io.StringUserDataReader;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.util.IntRange;
import oracle.spatial.util.Logger;

/**
 * A link constraint on String link user data.
 *
 */
public class StringLinkUserDataConstraint implements Constraint
{
    private static final Logger logger = Logger.getLogger(StringLinkUserDataConstraint.class.getName());

    private StringUserDataReader userDataReader;
    private StringComparisonOperator comparisonOperator;
    private String value;

    public StringLinkUserDataConstraint(StringUserDataReader userDataReader, StringComparisonOperator comparisonOperator, String value)
    {
        this.userDataReader = userDataReader;
        this.comparisonOperator = comparisonOperator;
        this.value = value;
    }

    /**
     * A link id of Integer.MIN_VALUE counts as valid without reading any data. A
     * NetworkAccessException is logged and the link also counts as valid, so an access failure
     * does not block a path.
     */
    static boolean isLinkValid(int linkId, StringUserDataReader userDataReader, StringComparisonOperator comparisonOperator, String value)
    {
        if (linkId == Integer.MIN_VALUE)
            return true;

        try
        {
            String linkUserData = userDataReader.readString(linkId);
            // The IGNORE_CASE variants upper-case both strings before calling contains, startsWith
            // or endsWith.
            switch (comparisonOperator)
            {
                case EQUAL:
                    return linkUserData.equals(value);
                case EQUAL_IGNORE_CASE:
                    return linkUserData.equalsIgnoreCase(value);
                case NOT_EQUAL:
                    return !linkUserData.equals(value);
                case NOT_EQUAL_IGNORE_CASE:
                    return !linkUserData.equalsIgnoreCase(value);
                case CONTAIN:
                    return linkUserData.contains(value);
                case CONTAIN_IGNORE_CASE:
                    return linkUserData.toUpperCase().contains(value.toUpperCase());
                case NOT_CONTAIN:
                    return !linkUserData.contains(value);
                case NOT_CONTAIN_IGNORE_CASE:
                    return !linkUserData.toUpperCase().contains(value.toUpperCase());
                // Here the link data must appear inside the configured value: data "AB" passes
                // SUBSTRING_OF for the value "XABY".
                case SUBSTRING_OF:
                    return value.contains(linkUserData);
                case SUBSTRING_OF_IGNORE_CASE:
                    return value.toUpperCase().contains(linkUserData.toUpperCase());
                case NOT_SUBSTRING_OF:
                    return !value.contains(linkUserData);
                case NOT_SUBSTRING_OF_IGNORE_CASE:
                    return !value.toUpperCase().contains(linkUserData.toUpperCase());
                case START_WITH:
                    return linkUserData.startsWith(value);
                case START_WITH_IGNORE_CASE:
                    return linkUserData.toUpperCase().startsWith(value.toUpperCase());
                case NOT_START_WITH:
                    return !linkUserData.startsWith(value);
                case NOT_START_WITH_IGNORE_CASE:
                    return !linkUserData.toUpperCase().startsWith(value.toUpperCase());
                case END_WITH:
                    return linkUserData.endsWith(value);
                case END_WITH_IGNORE_CASE:
                    return linkUserData.toUpperCase().endsWith(value.toUpperCase());
                case NOT_END_WITH:
                    return !linkUserData.endsWith(value);
                case NOT_END_WITH_IGNORE_CASE:
                    return !linkUserData.toUpperCase().endsWith(value.toUpperCase());
                // matches requires the whole user data string to fit the pattern, not just a part
                // of it.
                case REGEX:
                    return linkUserData.matches(value);

                default:
                    return true;
            }
        }
        catch (NetworkAccessException ex)
        {
            logger.error(ex);
            return true;
        }
    }

    @Override
    public boolean isNextNodeSatisfied(SearchContext context)
    {
        return StringLinkUserDataConstraint.isLinkValid(context.getNextLinkId(), userDataReader, comparisonOperator, value);
    }

    @Override
    public boolean isCurrNodeRevisitable(SearchContext context)
    {
        // Links are filtered only as they are entered, so this constraint never asks for a node to
        // be visited again.
        return false;
    }

    @Override
    public boolean isValid(Path path)
    {
        // Returns false at the first failing link among the path's depth links.
        for (int i = 0; i < path.getDepth(); i++)
        {
            if (!isLinkValid(path.getLinkId(i), userDataReader, comparisonOperator, value))
                return false;
        }

        return true;
    }

    @Override
    public IntRange[] getInvalidPathSegments(Path path)
    {
        if (path == null)
            return null;

        List<IntRange> invalidPathSegments = new ArrayList<IntRange>();

        // Scans for runs of consecutive failing links; each run becomes an IntRange from its first
        // index to one past its last. Links 0 to 4 that are valid, invalid, invalid, valid,
        // invalid give the ranges (1, 3) and (4, 5).
        int depth = path.getDepth();
        int localStartIndex = -1;
        int localEndIndex = -1;
        for (int i = 0; i < depth; i++)
        {
            int linkId = path.getLinkId(i);

            if (!isLinkValid(linkId, userDataReader, comparisonOperator, value))
            {
                if (localStartIndex == -1)
                    localStartIndex = i;

                localEndIndex = i;
            }
            else
            {
                if (localStartIndex != -1) // found end of an invalid path section
                {
                    IntRange pathSegment = new IntRange(localStartIndex, localEndIndex + 1);
                    invalidPathSegments.add(pathSegment);
                }

                localStartIndex = -1;
            }
        }

        if (localStartIndex != -1)
        {
            // found an invalid path section that stretches to the end
            IntRange pathSegment = new IntRange(localStartIndex, localEndIndex + 1);
            invalidPathSegments.add(pathSegment);
        }

        // A path whose links all pass gives an empty array; only a null path gives null.
        return invalidPathSegments.toArray(new IntRange[0]);
    }

    @Override
    public boolean isStartRestricted(int virtualStartLinkIndex, Path path)
    {
        // The start link is checked at the given index itself.
        return !isLinkValid(path.getLinkId(virtualStartLinkIndex), userDataReader, comparisonOperator, value);
    }

    @Override
    public boolean isEndRestricted(int virtualEndLinkIndex, Path path)
    {
        // The end index is exclusive, so the link just before it is the one checked.
        return !isLinkValid(path.getLinkId(virtualEndLinkIndex - 1), userDataReader, comparisonOperator, value);
    }
}
