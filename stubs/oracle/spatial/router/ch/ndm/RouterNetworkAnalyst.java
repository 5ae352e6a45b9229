/*
 * Stand-in for the vendor's router network analyst, written for this project: the project's
 * contraction hierarchy analyst that can also respect turn restrictions.
 */
package oracle.spatial.router.ch.ndm;

import oracle.spatial.network.ch.analysis.ContractionHierarchy;
import oracle.spatial.network.ch.analysis.ContractionHierarchyNetworkAnalyst;
import oracle.spatial.network.ch.analysis.CostDataManager;
import oracle.spatial.network.ch.analysis.Preprocessor;
import oracle.spatial.network.ch.analysis.UserDataManager;
import oracle.spatial.network.ch.model.DisjointGroups;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.NetworkInfo;
import oracle.spatial.network.util.IntHashMap;

/**
 * Constructors pass all arguments to the superclass; addTurnRestrictionConstraint adds a
 * TurnRestrictionValidator, which checks turns by external link id via the user data manager's
 * link id map.
 */
public class RouterNetworkAnalyst extends ContractionHierarchyNetworkAnalyst {

    public RouterNetworkAnalyst(ContractionHierarchy ch, Network network, int costIndex,
            CostDataManager costDataManager, UserDataManager userDataManager,
            NetworkInfo networkInfo) {
        super(ch, network, costIndex, costDataManager, userDataManager, networkInfo);
    }

    public RouterNetworkAnalyst(ContractionHierarchy ch, Network network, int costIndex,
            CostDataManager costDataManager, UserDataManager userDataManager,
            NetworkInfo networkInfo, ContractionHierarchy partitionedCh,
            IntHashMap<Preprocessor.MaxReachInfo> maxReach, int[][] landsEnd, int[][] sampleNodes,
            DisjointGroups connectedComponents) {
        super(ch, network, costIndex, costDataManager, userDataManager, networkInfo,
                partitionedCh, maxReach, landsEnd, sampleNodes, connectedComponents);
    }

    public void addTurnRestrictionConstraint(TurnRestrictions turnRestrictions) {
        addConstraint(new TurnRestrictionValidator(turnRestrictions, userDataManager.getLinkIdMap()));
    }
}
