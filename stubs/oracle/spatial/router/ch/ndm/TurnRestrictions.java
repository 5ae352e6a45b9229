/*
 * Stand-in for the vendor's router turn-restriction data, written for this project: the set of
 * prohibited turns of a network, each a pair of consecutive links (from link, to link) by
 * external link id.
 */
package oracle.spatial.router.ch.ndm;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.spatial.network.ch.io.FileNameManager;

public class TurnRestrictions {

    /** Base name of the file, as the network file writer names it. */
    public static final String TURN_RESTRICTION_FILE = "turn_restriction.bin";

    /** To links by from link. */
    private final Map<Long, Set<Long>> turns = new HashMap<Long, Set<Long>>();
    private final Set<Long> toLinks = new HashSet<Long>();

    public void addTurnRestriction(long fromLinkId, long toLinkId) {
        turns.computeIfAbsent(fromLinkId, k -> new HashSet<Long>()).add(toLinkId);
        toLinks.add(toLinkId);
    }

    public boolean isRestricted(long fromLinkId, long toLinkId) {
        Set<Long> to = turns.get(fromLinkId);
        return to != null && to.contains(toLinkId);
    }

    /** True if some turn out of this link is prohibited. */
    public boolean isRestrictedFrom(long fromLinkId) {
        return turns.containsKey(fromLinkId);
    }

    /** True if some turn into this link is prohibited. */
    public boolean isRestrictedTo(long toLinkId) {
        return toLinks.contains(toLinkId);
    }

    /**
     * Reads {@code <fileDirectory>/<filePrefix>turn_restriction.bin}: an int count, then that many
     * (from link id, to link id) pairs of longs, big-endian. A missing file means no restrictions.
     */
    public static TurnRestrictions readTurnRestrictions(String fileDirectory, String filePrefix)
            throws IOException {
        TurnRestrictions restrictions = new TurnRestrictions();
        File file = new File(FileNameManager.getFilePrefixWithPath(fileDirectory, filePrefix)
                + TURN_RESTRICTION_FILE);
        if (!file.exists())
            return restrictions;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            int n = in.readInt();
            for (int i = 0; i < n; i++)
                restrictions.addTurnRestriction(in.readLong(), in.readLong());
        }
        return restrictions;
    }
}
