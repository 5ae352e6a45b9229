/*
 * Checks a link's boolean user data against a fixed expected value so that a route search can
 * accept or reject links. isLinkValid reads one link's value through the BooleanUserDataReader.
 * The search-time check, the whole-path check, the segment listing and the start and end checks
 * all pass through it. The reader and expected value are set once in the constructor and shared by
 * every check, and no node may ever be revisited under this constraint.
 */
package oracle.spatial.network.ch.analysis;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.io.BooleanUserDataReader;
import oracle.spatial.network.ch.model.Path;
import oracle.spatial.network.util.IntRange;
import oracle.spatial.util.Logger;

/**
 * BooleanLinkUserDataConstraint class is a constraint which is defined on a boolean link user data.
 * 
 */
public class BooleanLinkUserDataConstraint implements Constraint {
	private static final Logger logger = Logger.getLogger(BooleanLinkUserDataConstraint.class.getName());	
    private BooleanUserDataReader userDataReader;
    private boolean value;
    
    /**
     * Creates a {@link #BooleanLinkUserDataConstraint} object.
     * @param userDataReader the user data reader
     * @param value on value of which the constraint would check  
     */
    public BooleanLinkUserDataConstraint(BooleanUserDataReader userDataReader, boolean value) {
        this.userDataReader = userDataReader;
        this.value = value;
    }  

    /**
     * A link passes when its stored boolean equals value. A link id of Integer.MIN_VALUE passes
     * without reading the store.
     */
    static boolean isLinkValid(int linkId, BooleanUserDataReader userDataReader, boolean value) {
        if (linkId == Integer.MIN_VALUE) {
            return true;
        }
		try {
			return  (userDataReader.readBoolean(linkId) == value);	
		} catch (NetworkAccessException e) {
			logger.error(e);
		}
		return true;
    }
    
    @Override
    public boolean isNextNodeSatisfied(SearchContext context) {
    	return isLinkValid(context.getNextLinkId(), userDataReader, value);
    }

    @Override
    public boolean isCurrNodeRevisitable(SearchContext context) {
        return false;
    }

	@Override
	public boolean isValid(Path path) {
		// Links are indexed 0 to depth-1 and the loop stops at the first failing one. A path of
		// depth 0 is valid.
		int numLinks = path.getDepth();
        for(int index = 0; index < numLinks; index++){
        	if (!isLinkValid(path.getLinkId(index), userDataReader, value)) {
        		return false;
        	}
        }
		return true;
	}
	
	@Override
	public IntRange[] getInvalidPathSegments(Path path) {
    	if(path == null) {
    		// A null path yields null rather than an empty array. A path with no failing links
    		// yields an empty array.
    		return null;
    	}
    	
    	List<IntRange> result = new ArrayList<IntRange>();
    	
        int numLinks = path.getDepth();   
        int invalidLinkStart = -1;
        int invalidLinkEnd = -1;
        for(int i = 0; i < numLinks; i++){
        	if(!isLinkValid(path.getLinkId(i), userDataReader, value)) {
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
        // A run that reaches the last link has no valid link after it to close it, so it is added
        // here.
        if(invalidLinkStart != -1) {
        	IntRange range = new IntRange(invalidLinkStart, invalidLinkEnd + 1);
			result.add(range);
        }
        return result.toArray(new IntRange[0]);
    }	

    @Override
    public boolean isStartRestricted(int originPointIndex, Path path) {
        // The link at originPointIndex is the one leaving the origin point.
        return !isLinkValid(path.getLinkId(originPointIndex), userDataReader, value);
    }

    @Override
    public boolean isEndRestricted(int destinationPointIndex, Path path) {
        // The link entering the destination point sits one index before it, so
        // destinationPointIndex - 1 is read. With destinationPointIndex 0 that index is -1.
        return !isLinkValid(path.getLinkId(destinationPointIndex - 1), userDataReader, value);
    }

}
