/*
 * Accepts or rejects links by comparing a short value read for each link through a user data
 * reader against a fixed value, using a chosen operator. The static isLinkValid does all the
 * deciding, and every other method routes through it. Search steps test the link to the next node,
 * and the path methods scan link indexes 0 to depth minus one. A link whose data cannot be read,
 * or the unset id Integer.MIN_VALUE, is accepted.
 */
package oracle.spatial.network.ch.analysis;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.io.ShortUserDataReader;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.util.IntRange;
import oracle.spatial.util.Logger;

public class ShortLinkUserDataConstraint implements Constraint {
    private static final Logger logger = Logger.getLogger(ShortLinkUserDataConstraint.class.getName());

    private ShortUserDataReader userDataReader;
    private NumberComparisonOperator comparisonOperator;
    private short value;

    /**
     * Constructor.
     * @param userDataReader The user data reader on links.
     * @param comparisonOperator The operator applied between link user data and the chosen value.
     * @param value The value of interest against which to compare link user data.
     */
    public ShortLinkUserDataConstraint(ShortUserDataReader userDataReader, NumberComparisonOperator comparisonOperator, short value) {
        this.userDataReader = userDataReader;
        this.comparisonOperator = comparisonOperator;
        this.value = value;
    }

    static boolean isLinkValid(int linkId, ShortUserDataReader userDataReader,
                        NumberComparisonOperator comparisonOperator, short value) {
        // Integer.MIN_VALUE is the unset link id, so a step with no link is never refused.
        if (linkId == Integer.MIN_VALUE) {
            return true;
        }

        short userData;
        try {
            userData = userDataReader.readShort(linkId);
        } catch (NetworkAccessException e) {
            // Read failures are logged and let the link pass, so missing data never blocks a
            // route.
            logger.error(e);
            // No user data is actually read
            return true;
        }

        // With operator GE and value 3, a link whose data is 5 passes and one whose data is 2
        // fails.
        switch (comparisonOperator) {
            case EQ:
                return userData == value;
            case GE:
                return userData >= value;
            case GT:
                return userData > value;
            case LE:
                return userData <= value;
            case LT:
                return userData < value;
            // Any operator other than the five listed is treated as not-equal.
            default:
                return userData != value;                
        }
    }

    @Override
    public boolean isNextNodeSatisfied(SearchContext context) {
        return isLinkValid(context.getNextLinkId(), userDataReader, comparisonOperator, value);
    }

    @Override
    public boolean isCurrNodeRevisitable(SearchContext context) {
        return false;
    }

    public boolean isValid(Path path) {
        for (int i = 0, sz = path.getDepth(); i < sz; i++) {
            if (!isLinkValid(path.getLinkId(i), userDataReader, comparisonOperator, value)) {
                return false;
            }
        }

        return true;
    }

    public IntRange[] getInvalidPathSegments(Path path) {
        if (path == null)
        {
            return null;
        }
        List<IntRange> ir = new ArrayList<IntRange>();
        int sz = path.getDepth();
        int start = -1;
        int end = -1;
        for (int i = 0; i < sz; i++)
        {
            if (!isLinkValid(path.getLinkId(i), userDataReader, comparisonOperator, value))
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
        return !isLinkValid(path.getLinkId(i), userDataReader, comparisonOperator, value);
    }

    public boolean isEndRestricted(int i, Path path)
    {
        // Checks the link before position i, so i must be at least 1.
        return !isLinkValid(path.getLinkId(i-1), userDataReader, comparisonOperator, value);
    }
}
