package oracle.spatial.network.ch.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import oracle.spatial.network.ch.io.IOUtility;

/**
 * The DisjointGroup class maps an array/collection of disjoint groups with a set of members.
 * A member can be in maximally one group. 
 */
public class DisjointGroups
{
    /**
     * Indexed by member id; each value is a group id.
     */
    private int[] memberGroupId;

    private int[][] groupMembers;

    /**
     * Instantiates a mapping with the group ids for each element and the group members.
     * 
     * @param groupId an array indexed by element Ids. The values are groupIds. 
     * @param groupMembers a list where the groupIds are the indexes. The array contains the elements that are part of this group 
     */
    public DisjointGroups(int[] groupId, int[][] groupMembers)
    {
        // Both arrays are kept as given, and the caller must keep them consistent.
        this.memberGroupId = groupId;
        this.groupMembers = groupMembers;
    }

    /**
     * Instantiates a disjoint set giving the elements in the different groups. Each element can maximally be in a group.
     * The constructor will construct the groupId [ element ] mapping.
     * 
     * @param groupMembers list of member ids
     * @param numMembers The number of elements in the the disjoint set
     */
    public DisjointGroups(int[][] groupMembers, int numMembers)
    {
        this.groupMembers = groupMembers;
        // Members listed in no group get group id -1, so they read as members of no group.
        this.memberGroupId = new int[numMembers];
        Arrays.fill(this.memberGroupId, -1);

        for (int groupId = 0; groupId < groupMembers.length; groupId++)
        {
            int[] members = groupMembers[groupId];
            // Null groups are skipped. A member listed in two groups ends up with the later group
            // id. Member ids must be below numMembers.
            if (members != null)
            {
                for (int i = 0; i < members.length; i++)
                {
                    memberGroupId[members[i]] = groupId;

                }
            }
        }
    }

    /**
     * Get the number of groups
     */
    public int getNumberOfGroups()
    {
        return groupMembers.length;
    }

    /**
     * Get the number of members 
     */
    public int getNumberOfMembers()
    {
        return memberGroupId.length;
    }

    /**
     * Get the group Id a member belongs to. 
     * 
     * @param memberId
     */
    public int getGroupId(int memberId)
    {
        return memberGroupId[memberId];
    }

    /**
     * Return a list with all element Ids that are part of a group 
     * 
     * @param groupId
     */
    public int[] getGroupMembers(int groupId)
    {
        return groupMembers[groupId];
    }


    /**
     * Return true if a member is part of a group. Function is redundant, but present for convenience
     * 
     * @param memberId
     * @param groupId
     */
    public boolean isMemberInGroup(int memberId, int groupId)
    {
        return memberGroupId[memberId] == groupId;
    }
    
    /**
     * Initialize a disjoint group from a stream
     * 
     * @param input
     * @throws IOException
     */

    public static DisjointGroups read(DataInput input) throws IOException
    {
        // Layout is the member count, the group count, then one array per group. The
        // member-to-group array is rebuilt, not read.
        int numMembers = input.readInt();
        int numGroups = input.readInt();
        int[][] groupMembers = new int[numGroups][];
        for (int i = 0; i < numGroups; i++)
        {
            groupMembers[i] = IOUtility.readIntArray(input);
        }
        
        return new DisjointGroups(groupMembers, numMembers);
    }
    
    public void write (DataOutput output) throws IOException
    {
        output.writeInt(getNumberOfMembers());
        int numGroups = getNumberOfGroups();
        output.writeInt(numGroups);
        for (int i = 0; i < numGroups; i++)
        {
            IOUtility.writeIntArray(output, groupMembers[i]);
        }
    }
}
