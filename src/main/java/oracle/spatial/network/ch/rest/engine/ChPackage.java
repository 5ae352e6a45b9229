/*
 * Holds everything loaded for one contraction hierarchies network and turns it into analysts on
 * request. Data shared across cost types (network structure, cost and user data managers, turn
 * restrictions and the arrays passed to every router analyst) sits beside chNets, which holds one
 * ChNet per secondary cost index, with list position selecting the entry. getChAnalyst and
 * getFlatNetworkAnalyst build a fresh analyst on each call from this state. getChAnalyst also
 * resolves database access lazily through AnalysisEngine metadata and a JNDI lookup, caching the
 * data source, NdmDao and coverage finder for later analysts.
 */
package oracle.spatial.network.ch.rest.engine;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.analysis.ContractionHierarchy;
import oracle.spatial.network.ch.analysis.ContractionHierarchyNetworkAnalyst;
import oracle.spatial.network.ch.analysis.CostDataManager;
import oracle.spatial.network.ch.analysis.CoverageFinder;
import oracle.spatial.network.ch.analysis.DbCoverageFinder;
import oracle.spatial.network.ch.analysis.FlatNetworkAnalyst;
import oracle.spatial.network.ch.analysis.Preprocessor;
import oracle.spatial.network.ch.analysis.UserDataManager;
import oracle.spatial.network.ch.io.NdmDao;
import oracle.spatial.network.ch.model.CsrNetworkStructure;
import oracle.spatial.network.ch.model.DisjointGroups;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.NetworkInfo;
import oracle.spatial.network.ch.rest.models.Metadata;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.util.IntHashMap;
import oracle.spatial.router.ch.ndm.RouterNetworkAnalyst;
import oracle.spatial.router.ch.ndm.TurnRestrictions;
import oracle.spatial.util.Logger;

public class ChPackage
{
  private static final Logger logger = Logger
      .getLogger(ChPackage.class.getName());

  // Common data
  private CsrNetworkStructure originalNetworkStructure;
  
  private CostDataManager costDataManager;

  private UserDataManager userDataManager;
  
  private NetworkInfo networkInfo;

  private DbDataSource ds;
  
  private NdmDao dao;

  private CoverageFinder coverageFinder;

  private TurnRestrictions turnRestrictions;

  /**
   * Indexed by secondary cost index and padded with null by setMaxReach, so a slot inside the list
   * can still be null.
   */
  private List<IntHashMap<Preprocessor.MaxReachInfo>> maxReach = new ArrayList<IntHashMap<Preprocessor.MaxReachInfo>>();

  private int[][] landsEnd;

  private int[][] sampleNodes = null;

  /**
   * Package-private, so classes in this package can set it directly as well as through the setter.
   */
  DisjointGroups connectedComponents = null;

  // Group size set through /configuration/threadpool for every analyst of this package; 0 keeps
  // the analyst's default.
  private int groupSize = 0;

  // Network based data
  private List<ChNet> chNets = new ArrayList<ChNet>();
  
  private String chName;
  private String fileDirectory;
  private String filePrefix;
  private double[] costScaleFactors;
  
  public ChPackage(CsrNetworkStructure originalNetworkStructure, CostDataManager costDataManager, 
		  UserDataManager userDataManager, NetworkInfo networkInfo,
		  String chName, String fileDirectory, String filePrefix, double[] costScaleFactors)
  {
	  this.originalNetworkStructure = originalNetworkStructure;
	  this.costDataManager = costDataManager;
	  this.userDataManager = userDataManager;
	  this.networkInfo = networkInfo;
	  this.chName = chName;
	  this.fileDirectory = fileDirectory;
	  this.filePrefix = filePrefix;
	  this.costScaleFactors = costScaleFactors;
  }
  
  /**
   * The index must lie within chNets. AnalysisEngine checks this; a direct call with a bad index
   * throws IndexOutOfBoundsException from the list.
   */
  public FlatNetworkAnalyst getFlatNetworkAnalyst(int secondaryCostIndex) {
	  Network originalNetwork = this.chNets.get(secondaryCostIndex).getOriginalNetwork();
	  return new FlatNetworkAnalyst(originalNetwork, secondaryCostIndex, this.costDataManager, this.userDataManager, this.networkInfo);
  }
  
  /**
   * Builds a new analyst on every call, but all analysts share this package's turn restrictions,
   * partition data, group size, data source and coverage finder.
   */
  public ContractionHierarchyNetworkAnalyst getChAnalyst(int secondaryCostIndex) {
	  // List position, not ChNet.getCostIndex, picks the hierarchy, so chNets must be filled in
	  // secondary cost index order.
	  ChNet chNet = this.chNets.get(secondaryCostIndex);
	  ContractionHierarchy ch = chNet.getCh();
	  Network originalNetwork = chNet.getOriginalNetwork();
	  // The partitioned hierarchy and the reach data may be null when not set for this index; they
	  // are passed on as they are.
	  RouterNetworkAnalyst analyst = new RouterNetworkAnalyst(ch, originalNetwork, secondaryCostIndex, this.costDataManager, this.userDataManager, this.networkInfo,
			  chNet.getPartitionedCh(), getMaxReach(secondaryCostIndex), this.landsEnd, this.sampleNodes, this.connectedComponents);
	  if (this.turnRestrictions != null)
		  analyst.addTurnRestrictionConstraint(this.turnRestrictions);
	  // Zero, the initial value, leaves the analyst's own group size untouched; only a positive
	  // value set through AnalysisEngine.setGroupSize overrides it.
	  if (this.groupSize > 0)
		  analyst.setGroupSize(this.groupSize);

	  // Runs on every call until a data source is cached. Analysts created before the database is
	  // reachable get none, and later calls retry.
	  checkDataSource();
	  
	  if (this.ds != null)
		  analyst.setDataSource(this.ds);
	  
	  if (this.coverageFinder != null)
		  analyst.setCoverageFinder(this.coverageFinder);
	  
	  return analyst;
  }

  /**
   * Acts only while ds is null. The metadata gives the JNDI name, AnalysisEngine.getDataSource
   * returns a non-reserved source, and the NdmDao and coverage finder are built on it. Fields are
   * assigned only after every step succeeds. A failure at any step, including missing metadata
   * that ends in a caught NullPointerException, therefore leaves ds null for the next attempt.
   */
  private void checkDataSource() {
		
		if(this.ds != null)
			return;
		
		try {
			Metadata md = AnalysisEngine.getMetadata(this.chName);
			DbDataSource ds = AnalysisEngine.getDataSource(md.getJndiName(), false);
			NdmDao dao = createNdmDao(md, ds);
			// A DAO that could not be created aborts without caching anything, so the next analyst
			// request tries again.
			if (dao == null)
				return;
			
			CoverageFinder coverageFinder = new DbCoverageFinder(dao);

			setDbDataSource(ds);
			setNdmDao(dao);
			
			setCoverageFinder(coverageFinder);
			
		} catch (Exception e) {
			logger.info("Datasource of " + this.chName + " not ready.");
			e.printStackTrace();
		}
		
	}
  
  /**
   * Returns null instead of throwing when the network cannot be accessed; checkDataSource treats
   * null as not ready.
   */
  private NdmDao createNdmDao(Metadata md, DbDataSource ds) {
		NdmDao dao = null;
		try {
			dao = new NdmDao(ds, md.getNetwork(),
					md.getDbUser(), null, md.getLinkCostColumns(), md.getCostUnits());
		} catch (NetworkAccessException e) {
			e.printStackTrace();
		}
		return dao;
	}
	  

  public DbDataSource getDbDataSource() {
		return this.ds;
	}

	public void setDbDataSource(DbDataSource ds) {
		this.ds = ds;
	}

	public NdmDao getNdmDao() {
		return this.dao;
	}

	public void setNdmDao(NdmDao dao) {
		this.dao = dao;
	}

	public CoverageFinder getCoverageFinder() {
		return coverageFinder;
	}

	public void setCoverageFinder(CoverageFinder coverageFinder) {
		this.coverageFinder = coverageFinder;
	}
  
  /**
	 * @return the originalNetworkStructure
	 */
	public CsrNetworkStructure getOriginalNetworkStructure() {
		return originalNetworkStructure;
	}

	/**
	 * @param originalNetworkStructure the originalNetworkStructure to set
	 */
	public void setOriginalNetworkStructure(
			CsrNetworkStructure originalNetworkStructure) {
		this.originalNetworkStructure = originalNetworkStructure;
	}

  /**
	 * @return the costDataManager
	 */
	public CostDataManager getCostDataManager() {
		return costDataManager;
	}

	/**
	 * @param costDataManager the costDataManager to set
	 */
	public void setCostDataManager(CostDataManager costDataManager) {
		this.costDataManager = costDataManager;
	}

	/**
	 * @return the userDataManager
	 */
	public UserDataManager getUserDataManager() {
		return userDataManager;
	}

	/**
	 * @param userDataManager the userDataManager to set
	 */
	public void setUserDataManager(UserDataManager userDataManager) {
		this.userDataManager = userDataManager;
	}
	
	/**
	 * @return the chNets
	 */
	public List<ChNet> getChNets() {
		return this.chNets;
	}
	/**
	 * @param chNets the chNets to set
	 */
	public void setChNets(List<ChNet> chNets) {
		// Replacing the list swaps all cost hierarchies at once; AnalysisEngine checks indexes
		// against the size of whichever list is current.
		this.chNets = chNets;
	}
	/**
	 * Add a cost-specific CH network
	 * 
	 * @param net
	 */
	public void addChNet(ChNet net) {
		this.chNets.add(net);
	}
	
	public void setGroupSize(int groupSize) {
		this.groupSize = groupSize;
	}

	/** 
	 * Get turnRestrictions
	 */
	public TurnRestrictions getTurnRestrictions() {
		return turnRestrictions;
	}

	/** 
	 * Set turnRestrictions
	 * @param turnRestrictions
	 */
	public void setTurnRestrictions(TurnRestrictions turnRestrictions) {
		this.turnRestrictions = turnRestrictions;
	}

	/**
	 * Returns null both for an index beyond the list and for a padded slot; the router analyst
	 * receives the raw IntHashMap.
	 */
	public IntHashMap getMaxReach(int secondaryCostIndex) {
		  if (this.maxReach.size() > secondaryCostIndex)
			  return this.maxReach.get(secondaryCostIndex);
		  else 
			  return null;
	}

	/**
	 * Replaces an existing slot or grows the list. For example, with size 1 and index 3, nulls go
	 * to slots 1 and 2 and the map to slot 3.
	 */
	public void setMaxReach(IntHashMap<Preprocessor.MaxReachInfo> maxReach, int secondaryCostIndex) {
		if (this.maxReach.size() > secondaryCostIndex)
        {
			this.maxReach.set(secondaryCostIndex, maxReach);
        }
        else {
        	// pad missing indexes with null
        	for (int i = this.maxReach.size(); i < secondaryCostIndex; i++)
            {
            	this.maxReach.add(null);
            }
            this.maxReach.add(maxReach);
        }
	}

	/** 
	 * Get landsEnd
	 */
	public int[][] getLandsEnd() {
		return landsEnd;
	}

	/** 
	 * Set landsEnd
	 * @param landsEnd
	 */
	public void setLandsEnd(int[][] landsEnd) {
		this.landsEnd = landsEnd;
	}

	public void setSampleNodes(int[][] sampleNodes) {
		this.sampleNodes = sampleNodes;
	}

	/** 
	 * Get connectedComponents
	 */
	public DisjointGroups getConnectedComponents() {
		return connectedComponents;
	}

	/** 
	 * Set connectedComponents
	 * @param connectedComponents
	 */
	public void setConnectedComponents(DisjointGroups connectedComponents) {
		this.connectedComponents = connectedComponents;
	}
  
  
}
