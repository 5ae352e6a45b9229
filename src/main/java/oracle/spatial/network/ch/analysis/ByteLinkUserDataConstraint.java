/*
 * Checks a link's byte user data against a fixed value with a chosen numeric comparison so that a
 * route search can accept or reject links. isLinkValid reads one byte through the
 * ByteUserDataReader and applies the operator. The search-time check, whole-path check,
 * invalid-segment listing and start and end checks are all built on it and share the reader,
 * operator and value set in the constructor. No node may be revisited under this constraint.
 */
package oracle.spatial.network.ch.analysis;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.io.ByteUserDataReader;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.util.IntRange;
import oracle.spatial.util.Logger;

/**
 * ByteLinkUserDataConstraint class is a constraint which is defined on a byte link user data.
 * 
 */
public class ByteLinkUserDataConstraint implements Constraint {
	private static final Logger logger = Logger.getLogger(ByteLinkUserDataConstraint.class.getName());	
    private ByteUserDataReader userDataReader;
    private NumberComparisonOperator comparisonOperator;
    private byte value;
    
    /**
     * Creates a {@link #ByteLinkUserDataConstraint} object.
     * @param userDataReader the user data reader
     * @param comparisonOperator the NumberComparisonOperator object specifies how to compare
     * @param value on value of which the constraint would check  
     */    
    public ByteLinkUserDataConstraint(ByteUserDataReader userDataReader, NumberComparisonOperator comparisonOperator, byte value) {
        this.userDataReader = userDataReader;
        this.comparisonOperator = comparisonOperator;
        this.value = value;
    }  

    /**
     * The stored byte is the left operand and value the right, so with stored 5, value 3 and GT
     * the link passes. Both are signed Java bytes, so a stored -128 passes LT 0.
     */
    static boolean isLinkValid(int linkId, ByteUserDataReader userDataReader, NumberComparisonOperator comparisonOperator, byte value) {
        // Link id Integer.MIN_VALUE is accepted without reading the store.
        if (linkId == Integer.MIN_VALUE) {
            return true;
        }
        byte dataValue = 0;
		try {
			dataValue = userDataReader.readByte(linkId);
	        switch(comparisonOperator) {
	        case EQ:
	        	return dataValue == value;
	        case LT:
	        	return dataValue < value;
	        case LE:
	        	return dataValue <= value;
	        case GT:
	        	return dataValue > value;
	        case GE:
	        	return dataValue >= value;
	        // Any operator other than the five listed compares for inequality.
	        default:
	        	return (dataValue != value);
	        }			
		} catch (NetworkAccessException e) {
			// A read failure is logged and the link counts as valid through the final return.
			logger.error(e);
		}
		return true;
    }
    
    @Override
    public boolean isNextNodeSatisfied(SearchContext context) {
    	return isLinkValid(context.getNextLinkId(), userDataReader, comparisonOperator, value);
    }

    @Override
    public boolean isCurrNodeRevisitable(SearchContext context) {
        return false;
    }

	@Override
	public boolean isValid(Path path) {
		// Returns false at the first link, in index order, that fails the comparison, and true for
		// a path of depth 0.
		int numLinks = path.getDepth();
        for(int index = 0; index < numLinks; index++){
        	if (!isLinkValid(path.getLinkId(index), userDataReader, comparisonOperator, value)) {
        		return false;
        	}
        }
		return true;
	}
	
	@Override
	public IntRange[] getInvalidPathSegments(Path path) {
    	if(path == null) {
    		// Null in gives null out. A path in which every link passes gives an empty array.
    		return null;
    	}
    	
    	List<IntRange> result = new ArrayList<IntRange>();
    	
        int numLinks = path.getDepth();   
        int invalidLinkStart = -1;
        int invalidLinkEnd = -1;
        for(int i = 0; i < numLinks; i++){
        	if(!isLinkValid(path.getLinkId(i), userDataReader, comparisonOperator, value)) {
        		if(invalidLinkStart == -1) {
        			invalidLinkStart = i;
        		}
        		invalidLinkEnd = i;
        	} else {
        		if(invalidLinkStart != -1) {
        			IntRange range = new IntRange(invalidLinkStart, invalidLinkEnd + 1);
        			result.add(range);
        		}
        		invalidLinkStart = -1;
        		invalidLinkEnd = -1;
        	}
        }
        // Closes a failing run that lasts through the final link.
        if(invalidLinkStart != -1) {
        	IntRange range = new IntRange(invalidLinkStart, invalidLinkEnd + 1);
			result.add(range);
        }
        return result.toArray(new IntRange[0]);
    }	

    @Override
    public boolean isStartRestricted(int originPointIndex, Path path) {
        // Tests the link at originPointIndex, the one leaving the origin point.
        return !isLinkValid(path.getLinkId(originPointIndex), userDataReader, comparisonOperator, value);
    }

    @Override
    public boolean isEndRestricted(int destinationPointIndex, Path path) {
        // Tests the link at destinationPointIndex - 1, the one arriving at the destination point.
        return !isLinkValid(path.getLinkId(destinationPointIndex - 1), userDataReader, comparisonOperator, value);
    }

}
