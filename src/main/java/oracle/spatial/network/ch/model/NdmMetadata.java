/*
 * Holds the database table and column names that describe one network, along with its category,
 * version table and link direction. The one-argument constructor builds the node, link and id-map
 * table names by upper-casing the network name and appending the suffix constants. It fills the
 * other values from the defaults. The full constructor stores every value as given. Partition,
 * path and subpath names start null and are set only through their setters, while component and
 * node-level table names are computed on each call rather than stored.
 */
package oracle.spatial.network.ch.model;

/**
 * 
 * A class describing the metadata of a network
 *
 */
public class NdmMetadata {

	/**
	 * Suffixes appended to the upper-cased network name; for network "ny" the node table becomes
	 * "NY_NODE$" and the link table "NY_LINK$".
	 */
	public static final String NODE_TABLE_POSTFIX = "_NODE$";
	public static final String LINK_TABLE_POSTFIX = "_LINK$";
	public static final String PATH_TABLE_POSTFIX = "_PATH$";
	public static final String PATH_LINK_TABLE_POSTFIX = "_PLINK$";
	public static final String SUBPATH_TABLE_POSTFIX = "_SPATH$";
	public static final String PARTITION_TABLE_POSTFIX = "_PART$";
	public static final String PARTITION_BLOB_TABLE_POSTFIX = "_PBLOB$";
	public static final String LINK_ID_MAP_TABLE_POSTFIX = "_LIDMAP$";
	public static final String NODE_ID_MAP_TABLE_POSTFIX = "_NIDMAP$";

	/**
	 * Column names the one-argument constructor uses; node and link geometry share the same
	 * default.
	 */
	public static final String DEFAULT_LINK_COST_COLUMN = "COST";
	public static final String DEFAULT_NODE_GEOM_COLUMN = "GEOMETRY";
	public static final String DEFAULT_LINK_GEOM_COLUMN = "GEOMETRY";
	public static final String DEFAULT_VERSION_TABLE = "SDO_ROUTER_DATA_VERSION";

	/**
	 * The network name has no setter, so it is fixed at construction and also drives the computed
	 * component and node-level table names.
	 */
	private String networkName, category;
	private String versionTableName;
	
	private String nodeTableName;
	private String nodeCostColumn;
	private String nodeGeometryColumn;

	private String linkTableName;
	private String linkCostColumn;
	private String linkGeometryColumn;
	
	/**
	 * This field and the six below it have no constructor parameter and stay null until their
	 * setter is called.
	 */
	private String partitionTableName;
	private String partitionBlobTableName;

	private String pathTableName;
	private String pathGeomColumn;
	
	private String pathLinkTableName;
	
	private String subPathTableName;
	private String subPathGeomColumn;
	
	/**
	 * Set only by the constructors; neither id-map table name has a setter.
	 */
	private String nodeIdMapTableName;
	private String linkIdMapTableName;

	/**
	 * This initial value is always replaced by the constructor argument, even when that argument
	 * is null.
	 */
	private LinkDirection linkDirection = LinkDirection.DIRECTED;

	/**
	 * Calls toUpperCase on the name, so a null name throws NullPointerException; the node cost
	 * column is left null, with category "LOGICAL" and DIRECTED links.
	 */
	public NdmMetadata(String networkName) 
	{
		this(networkName,
			 "LOGICAL",
			 DEFAULT_VERSION_TABLE,
		     networkName.toUpperCase() + NODE_TABLE_POSTFIX,
		     networkName.toUpperCase() + LINK_TABLE_POSTFIX,
			 null,
		     DEFAULT_LINK_COST_COLUMN,
		     DEFAULT_NODE_GEOM_COLUMN,
		     DEFAULT_LINK_GEOM_COLUMN,
		     networkName.toUpperCase() + NODE_ID_MAP_TABLE_POSTFIX,
		     networkName.toUpperCase() + LINK_ID_MAP_TABLE_POSTFIX,
		     LinkDirection.DIRECTED);
	}
	
	/**
	 * Stores each argument as is, with no null checks or case changes, so callers must pass
	 * already-formed names.
	 */
	public NdmMetadata(String networkName, 
					   String category,
					   String versionTableName,
					   String nodeTableName, 
					   String linkTableName, 
					   String nodeCostColumn, 
					   String linkCostColumn, 
					   String nodeGeometryColumn, 
					   String linkGeometryColumn,
					   String nodeIdMapTableName, 
					   String linkIdMapTableName, 
					   LinkDirection linkDirection) 
	{
		this.networkName = networkName;
		this.category = category;
		this.versionTableName=versionTableName;
		
		this.nodeTableName = nodeTableName;
		this.linkTableName = linkTableName;
		this.nodeCostColumn = nodeCostColumn;
		this.linkCostColumn = linkCostColumn;
		this.nodeGeometryColumn = nodeGeometryColumn;
		this.linkGeometryColumn = linkGeometryColumn;
		this.linkDirection = linkDirection;

		this.nodeIdMapTableName = nodeIdMapTableName;
		this.linkIdMapTableName = linkIdMapTableName;
	}

	public void setVersionTableName(String versionTableName) {
		this.versionTableName = versionTableName;
	}

	public String getVersionTableName() {
		return this.versionTableName;
	}

	public void setNodeTableName(String nodeTableName) {
		this.nodeTableName = nodeTableName;
	}

	public String getNodeTableName() {
		return nodeTableName;
	}
	
	public void setNodeGeometryColumn(String nodeGeometryColumn) {
		this.nodeGeometryColumn = nodeGeometryColumn;
	}

	public String getNodeGeometryColumn() {
		return nodeGeometryColumn;
	}
	
	public String getNodeCostColumn() 
	{
		return nodeCostColumn;
	}
	
	public void setNodeCostColumn(String nodeCostColumn) 
	{
		this.nodeCostColumn = nodeCostColumn;
	}

	public void setLinkTableName(String linkTableName) {
		this.linkTableName=linkTableName;
	}

	public void setLinkCostColumn(String linkCostColumn) {
		this.linkCostColumn = linkCostColumn;
	}
	
	public String getLinkCostColumn() 
	{
		return this.linkCostColumn;
	}

	public String getLinkTableName() 
	{
		return this.linkTableName;
	}

	public void setLinkGeometryColumn(String linkGeometryColumn) {
		this.linkGeometryColumn = linkGeometryColumn;
	}
	
	public String getLinkGeometryColumn() 
	{
		return this.linkGeometryColumn;
	}
	
	public void setPartitionTableName(String partitionTableName) {
		this.partitionTableName = partitionTableName;	
	}
	
	public String getPartitionTableName() {
		return this.partitionTableName;
	}
	
	public void setPartitionBlobTableName(String partitionBlobTableName) {
		this.partitionBlobTableName = partitionBlobTableName;
	}
	
	public String getPartitionBlobTableName() {
		return this.partitionBlobTableName;
	}
	
	public void setPathTableName(String pathTableName) {
		this.pathTableName = pathTableName;
	}
	
	public String getPathTableName() {
		return this.pathTableName;
	}

	public void setPathGeomColumn(String pathGeomColumn) {
		this.pathGeomColumn = pathGeomColumn;
	}
	
	public String getPathGeomColumn() {
		return this.pathGeomColumn;
	}
	
	public void setPathLinkTableName(String pathLinkTableName) {
		this.pathLinkTableName = pathLinkTableName;
	}
	
	public String getPathLinkTableName() {
		return this.pathLinkTableName;
	}
	
	public void setSubPathTableName(String subPathTableName) {
		this.subPathTableName = subPathTableName;
	}
	public String getSubPathTableName() {
		return this.subPathTableName;
	}

	public void setSubPathGeomColumn(String subPathGeomColumn) {
		this.subPathGeomColumn = subPathGeomColumn;
	}
	
	public String getSubPathGeomColumn() {
		return this.subPathGeomColumn;
	}
	
	public String getNodeIdMapTableName() 
	{
		return this.nodeIdMapTableName;
	}

	public String getLinkIdMapTableName() 
	{
		return this.linkIdMapTableName;
	}
	
	public void setLinkDirection(LinkDirection linkDirection) 
	{
		this.linkDirection = linkDirection;
	}

	public LinkDirection getLinkDirection() 
	{
		return this.linkDirection;
	}
	
	/**
	 * Appends to the name exactly as stored, without the upper-casing the one-argument constructor
	 * applies: "ny" gives "ny_COMP$" while its node table is "NY_NODE$".
	 */
	public String getComponentTableName()
	{
		return this.networkName + "_COMP$";
	}
	
	/**
	 * Built the same way as the component table name, so "ny" gives "ny_NLVL$".
	 */
	public String getNodeLevelTableName()
	{
		return this.networkName + "_NLVL$";
	}
	
	public String getName() 
	{
		return networkName;
	}

	
	public void setCategory(String category) {
		this.category = category;
	}
	
	public String getCategory() {
		return this.category;
	}
	
	/**
	 * The one-argument constructor picks DIRECTED; UNDIRECTED is set only through the full
	 * constructor or setLinkDirection.
	 */
	public static enum LinkDirection 
	{
		DIRECTED,
		UNDIRECTED
	}
}
