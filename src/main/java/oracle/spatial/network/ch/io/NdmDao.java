/*
 * Moves network data between the tables described by the SDO network metadata views and the
 * in-memory network model, and writes derived results back to tables or files. Instance methods
 * run their SQL on one DbConnection taken by open(); many public readers refuse to run while the
 * instance is closed, and close() commits pending work before releasing the connection. Loading
 * runs in a fixed order: readAllNodes fills or checks the node ID map, readAllLinks resolves link
 * endpoints through it and adds a twin with the negated external ID for each two-way link, and the
 * cost and user-data readers later find links and twins through the same maps. Other methods write
 * ID maps, node levels and network buffers to tables, read buffers back into a NetworkBuffer, and
 * dump node, link and geometry data to ObjectOutputStream files.
 */
package oracle.spatial.network.ch.io;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.Direction;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.PointOnNet;
import oracle.spatial.network.ch.analysis.AnalysisUtility;
import oracle.spatial.network.ch.analysis.NetworkBuffer;
import oracle.spatial.network.ch.analysis.SearchNodeInfo;
import oracle.spatial.network.ch.model.DynamicNetwork;
import oracle.spatial.network.ch.model.GeometryMetadata;
import oracle.spatial.network.ch.model.InternalExternalCostConverter;
import oracle.spatial.network.ch.model.InternalExternalIdMap;
import oracle.spatial.network.ch.model.LinkIterator;
import oracle.spatial.network.ch.model.NdmMetadata;
import oracle.spatial.network.ch.model.NdmMetadata.LinkDirection;
import oracle.spatial.network.ch.model.Network;
import oracle.spatial.network.ch.model.NetworkImpl;
import oracle.spatial.network.ch.model.NetworkUtility;
import oracle.spatial.network.ch.model.UserData;
import oracle.spatial.network.ds.DataSourceException;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.network.lod.util.QueryUtility;
import oracle.spatial.network.util.DbUtility;
import oracle.spatial.network.util.IntArrayList;
import oracle.spatial.network.util.LongArrayList;
import oracle.spatial.network.util.LongHashMap;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

/**
 * The network IO class that represents a data access object for persisting and
 * retrieving network data to and from the database. It wraps Oracle Network Data
 * Model (NDM) storage.
 *
 */
public class NdmDao implements NetworkLoader {

    /**
     * Static so that the static network-buffer writers and readers can log as well; generated SQL
     * strings are passed to it at debug level before they run, which shows the exact quoting of
     * table and column names.
     */
    private static Logger logger = Logger.getLogger(NdmDao.class.getName());

    /** The column name for link ID in link tables. */
    protected static String LINK_ID_COLUMN_NAME = "LINK_ID";

    /** The column name for node ID in node tables. */
    protected static String NODE_ID_COLUMN_NAME = "NODE_ID";

    /** The column name for start node ID in link tables. */
    protected static String START_NODE_ID_COLUMN_NAME = "START_NODE_ID";

    /** The column name for end node ID in link tables. */
    protected static String END_NODE_ID_COLUMN_NAME = "END_NODE_ID";

    /** The default column name for cost in link tables. */
    protected static String COST_COLUMN_NAME = "COST";

    /** The column name for partition ID in node partition tables. */
    protected static String PARTITION_ID_COLUMN_NAME = "PARTITION_ID";

    /** The column name for link level in link level tables. */
    protected static String LINK_LEVE_COLUMN_NAME = "LINK_LEVEL";

    /** The batch size used for batch processing of updating tables. */
    protected static int batchSize = 10000;

    /** The network version string. */
    protected String version;

    /** The network name. */
    protected String networkName;

    /** The network table owner. */
    protected String owner;

    /** The Network metadata. */
    protected NdmMetadata metadata;

    /**
     * Source of the connection taken by open(); it is kept so the instance can be opened again
     * after close().
     */
    protected DbDataSource dataSource;

    /**
     * The single connection that instance methods prepare their statements on, through its
     * unwrapped JDBC Connection; it stays null until the first open().
     */
    protected DbConnection conn;

    /** The cost column names for node tables. */
    protected String nodeCostColumns[];

    /** The cost column names for link tables. */
    protected String linkCostColumns[];

    protected String costUnits[];

    /** The boolean node user data column names. */
    protected String booleanNodeUserDataColumns[];

    /** The boolean link user data column names. */
    protected String booleanLinkUserDataColumns[];

    /** The byte node user data column names. */
    protected String byteNodeUserDataColumns[];

    /** The byte link user data column names. */
    protected String byteLinkUserDataColumns[];

    /** The float node user data column names. */
    protected String floatNodeUserDataColumns[];

    /** The float link user data column names. */
    protected String floatLinkUserDataColumns[];

    /** The int node user data column names. */
    protected String intNodeUserDataColumns[];

  	/** The int link user data column names. */
    protected String intLinkUserDataColumns[];

    /** The short node user data column names. */
    protected String shortNodeUserDataColumns[];

    /** The short link user data column names. */
    protected String shortLinkUserDataColumns[];

    /** The string node user data column names. */
    protected String stringNodeUserDataColumns[];

    /** The string link user data column names. */
    protected String stringLinkUserDataColumns[];

    /**
     * True between open() and close() or destroy(); open() and close() return at once when the
     * flag already has the wanted value, so repeated calls do nothing.
     */
    protected boolean isOpen = false;

    /**
     * Indicates whether to restrict U turn.
     * true: restrict U turn
     * false: do NOT restrict U turn
     * default: false
     */
    protected boolean restrictUTurns = false;

    /**
     * creates the NdmDao instance
     * @param ds the data source
     * @param networkName network name
     * @param ownerName the network owner name or null for current user
     * @param nodeCostColumns the node cost column names
     * @param linkCostColumns the link cost column names
     * @param costUnits the cost units, same size as nodeCostColumns or linkCostColumns
     * @throws NetworkAccessException if failed to connect database
     */
    public NdmDao( DbDataSource ds,
                       String networkName,
                       String ownerName,
                       String nodeCostColumns[],
                       String linkCostColumns[],
                       String costUnits[]) throws NetworkAccessException {

        // Passes null for all twelve user-data column arrays, so the node and link user-data
        // loaders find no data columns and can read at most geometry.
        this( ds,
        		networkName,
                ownerName,
                nodeCostColumns,
                linkCostColumns,
                costUnits,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null);
    }

    /**
     * creates the NdmDao instance
     * @param ds the data source
     * @param networkName network name
     * @param ownerName the network owner name or null for current user
     * @param nodeCostColumns the node cost column names
     * @param linkCostColumns the link cost column names
     * @param costUnits the cost units, same size as nodeCostColumns or linkCostColumns
     * @param booleanNodeUserDataColumns the node table user data columns of boolean type
     * @param booleanLinkUserDataColumns the link table user data columns of boolean type
     * @param byteNodeUserDataColumns the node table user data columns of byte type
     * @param byteLinkUserDataColumns the link table user data columns of byte type
     * @param floatNodeUserDataColumns the node table user data columns of float type
     * @param floatLinkUserDataColumns the link table user data columns of float type
     * @param intNodeUserDataColumns the node table user data columns of int type
     * @param intLinkUserDataColumns the link table user data columns of int type
     * @param shortNodeUserDataColumns the node table user data columns of short type
     * @param shortLinkUserDataColumns the link table user data columns of short type
     * @param stringNodeUserDataColumns the node table user data columns of string type
     * @param stringLinkUserDataColumns the link table user data columns of string type
     * @throws oracle.spatial.network.analysis.NetworkAccessException if failed to connect database
     */
    public NdmDao(
    		 	   DbDataSource ds,
                   String networkName,
                   String ownerName,
                   String nodeCostColumns[],
                   String linkCostColumns[],
                   String costUnits[],
                   String booleanNodeUserDataColumns[],
                   String booleanLinkUserDataColumns[],
                   String byteNodeUserDataColumns[],
                   String byteLinkUserDataColumns[],
                   String floatNodeUserDataColumns[],
                   String floatLinkUserDataColumns[],
                   String intNodeUserDataColumns[],
                   String intLinkUserDataColumns[],
                   String shortNodeUserDataColumns[],
                   String shortLinkUserDataColumns[],
                   String stringNodeUserDataColumns[],
                   String stringLinkUserDataColumns[]) throws NetworkAccessException {

        // The name is compared exactly with the NETWORK column of the metadata view, so it is
        // folded to upper case first; a null name stays null.
        this.networkName = toUpperCase(networkName);
        this.dataSource = ds;

        this.nodeCostColumns = nodeCostColumns;
        this.linkCostColumns = linkCostColumns;
        this.costUnits = costUnits;

        this.booleanNodeUserDataColumns = booleanNodeUserDataColumns;
        this.booleanLinkUserDataColumns = booleanLinkUserDataColumns;

        this.byteNodeUserDataColumns = byteNodeUserDataColumns;
        this.byteLinkUserDataColumns = byteLinkUserDataColumns;

        this.floatNodeUserDataColumns = floatNodeUserDataColumns;
        this.floatLinkUserDataColumns = floatLinkUserDataColumns;

        this.intNodeUserDataColumns = intNodeUserDataColumns;
        this.intLinkUserDataColumns = intLinkUserDataColumns;

        this.shortNodeUserDataColumns = shortNodeUserDataColumns;
        this.shortLinkUserDataColumns = shortLinkUserDataColumns;

        this.stringNodeUserDataColumns = stringNodeUserDataColumns;
        this.stringLinkUserDataColumns = stringLinkUserDataColumns;

        // Without an owner, the current schema user is looked up after the connection opens,
        // because readCurrentUser refuses to run on a closed instance.
        if (ownerName != null) {
            this.owner = toUpperCase(ownerName);
        }

        // The connection is opened for setup only; the finally block closes it, committing through
        // close(), even when the metadata is missing, so callers must call open() again before any
        // read.
        try {
        	this.open();
            if (ownerName == null) {
                owner = readCurrentUser();
            }
            // readMetadata also stores its result in the metadata field; null means no row matched
            // this network name and owner pair.
            metadata = readMetadata();
            if (metadata == null) {
                throw new NetworkAccessException("Metadata does not exist for network " + this.networkName);
    		}
    	    // Null when the version table named by the metadata is absent or empty, or when
    	    // reading it fails.
    	    version = readVersion();
        } finally {
            this.close();
        }
    }

    /**
     * creates the NdmDao instance
     * @param ds the data source
     * @param owner network owner name
     * @param metadata the network metadata
     * @param nodeCostColumns the node cost column names
     * @param linkCostColumns the link cost column names
     * @param costUnits the cost units, same size as nodeCostColumns or linkCostColumns
     * @param booleanNodeUserDataColumns the node table user data columns of boolean type
     * @param booleanLinkUserDataColumns the link table user data columns of boolean type
     * @param byteNodeUserDataColumns the node table user data columns of byte type
     * @param byteLinkUserDataColumns the link table user data columns of byte type
     * @param floatNodeUserDataColumns the node table user data columns of float type
     * @param floatLinkUserDataColumns the link table user data columns of float type
     * @param intNodeUserDataColumns the node table user data columns of int type
     * @param intLinkUserDataColumns the link table user data columns of int type
     * @param shortNodeUserDataColumns the node table user data columns of short type
     * @param shortLinkUserDataColumns the link table user data columns of short type
     * @param stringNodeUserDataColumns the node table user data columns of string type
     * @param stringLinkUserDataColumns the link table user data columns of string type
     */
    public NdmDao(  DbDataSource ds,
    				String owner,
                    NdmMetadata metadata,
                    String nodeCostColumns[],
                    String linkCostColumns[],
                    String costUnits[],
                    String booleanNodeUserDataColumns[],
                    String booleanLinkUserDataColumns[],
                    String byteNodeUserDataColumns[],
                    String byteLinkUserDataColumns[],
                    String floatNodeUserDataColumns[],
                    String floatLinkUserDataColumns[],
                    String intNodeUserDataColumns[],
                    String intLinkUserDataColumns[],
                    String shortNodeUserDataColumns[],
                    String shortLinkUserDataColumns[],
                    String stringNodeUserDataColumns[],
                    String stringLinkUserDataColumns[]) {

        // Nothing is queried for metadata here: the given metadata supplies the network name, and
        // the owner is stored as given, without upper-casing.
        this.owner = owner;
        this.metadata = metadata;
        this.dataSource = ds;
        this.networkName = metadata.getName();

        this.nodeCostColumns = nodeCostColumns;
        this.linkCostColumns = linkCostColumns;
        this.costUnits = costUnits;

        this.booleanNodeUserDataColumns = booleanNodeUserDataColumns;
        this.booleanLinkUserDataColumns = booleanLinkUserDataColumns;

        this.byteNodeUserDataColumns = byteNodeUserDataColumns;
        this.byteLinkUserDataColumns = byteLinkUserDataColumns;

        this.floatNodeUserDataColumns = floatNodeUserDataColumns;
        this.floatLinkUserDataColumns = floatLinkUserDataColumns;

        this.intNodeUserDataColumns = intNodeUserDataColumns;
        this.intLinkUserDataColumns = intLinkUserDataColumns;

        this.shortNodeUserDataColumns = shortNodeUserDataColumns;
        this.shortLinkUserDataColumns = shortLinkUserDataColumns;

        this.stringNodeUserDataColumns = stringNodeUserDataColumns;
        this.stringLinkUserDataColumns = stringLinkUserDataColumns;

	    version = readVersion();
    }


    public DbDataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Returns the field's own array rather than a copy, so changes made through it reach later
	 * link cost reads.
	 */
	public synchronized String[] getLinkCostColumns() {
		return this.linkCostColumns;
	}

	public NdmMetadata getMetadata() {
        return metadata;
    }

    /**
     * readMetadata replaces the metadata field only when a row is found; if the network is gone it
     * returns null and the old metadata stays in place. The instance must be open.
     */
    public void refreshMetadata() throws NetworkAccessException {
        this.readMetadata();
    }

    /**
     * The data source's DataSourceException is wrapped so that callers handle a single exception
     * type for connection failures.
     */
    public void open() throws NetworkAccessException {
    	if ( isOpen ) return;
    	try {
    		conn = dataSource.getConnection();
    		isOpen = true;
    	} catch (DataSourceException e) {
    		throw new NetworkAccessException(e);
    	}
    }

    public boolean isOpen() {
    	return isOpen;
    }

    /**
     * Any failure, even an Error, is logged and swallowed so that close() still goes on to release
     * the connection.
     */
    private void silentCommit() {
    		try {
    			if (conn != null) conn.getUnwrappedConnection().commit();
    		} catch (Throwable e) {
    			logger.error(e.getMessage());
    		}
    }

    /**
     * If closing the connection throws, isOpen stays true and the failure is rethrown wrapped, so
     * a later close() will try again.
     */
    public void close() throws NetworkAccessException {
    	if ( !isOpen() ) return;
    	// commit pending changes before closing the connection
    	silentCommit();
    	try {
    		if (conn != null) conn.close();
			isOpen = false;
		} catch (Exception e) {
			logger.error("Closing network connection failed with error " + e.getMessage());
			throw new NetworkAccessException(e);
		}
	}

    /**
     * Drops the link table before the node table, then deletes this network's rows from the
     * metadata and user-data views. A failed drop is only logged, so the metadata rows are removed
     * even if a table survives; an SQLException from the deletes becomes a NetworkAccessException.
     */
    public void destroy( boolean dropTable ) throws NetworkAccessException {
    	Connection reqConn = null;
    	try {
    		// Returning early still runs the finally block, so the connection is closed and the
    		// instance marked closed in this case too.
    		if ( metadata == null ) return;
    		if (dropTable) {
    			reqConn = conn.getUnwrappedConnection();
    	    	try {
    	    		DbUtility.dropTable(metadata.getLinkTableName(), reqConn);
    	    	} catch (SQLException e) {
    	    		logger.warn("Dropping table " + metadata.getLinkTableName()  + " faled. " + e.getMessage());
    	    	}
    	    	try {
    	    		DbUtility.dropTable(metadata.getNodeTableName(), reqConn);
    	    	} catch (SQLException e) {
    	    		logger.warn("Dropping table " + metadata.getNodeTableName()  + " faled. " + e.getMessage());
    	    	}
    		}
    		deleteMetadata();
        } catch (SQLException e) {
        	throw new NetworkAccessException(e);
        } finally {
        	// isOpen is cleared before conn.close is called, so the instance counts as closed even
        	// if closing throws; that DataSourceException is ignored.
        	try {
        		isOpen = false;
        		conn.close();
        	} catch (DataSourceException e) {

        	}
        }
    }

    /**
     * closes the query result set immediately.
     * @param rset the query result set
     */
    protected static void closeResultSet(ResultSet rset) {
        if (rset != null) {
            try {
                rset.close();
            } catch (Exception exn) {}
        }
    }

    /**
     * closes the query result set and optionally its query statement immediately.
     * @param rset the query result set to be closed
     * @param closeStatement true if the query statement should also be closed
     */
    protected static void closeResultSet(ResultSet rset, boolean closeStatement) {
        // The statement is fetched before the result set is closed, because JDBC lets getStatement
        // throw on a closed result set; if fetching fails, the statement stays null and only the
        // result set is closed.
        Statement statement = null;

        if (closeStatement) {
            try {
                statement = rset.getStatement();
            } catch (SQLException exn) {
            }
        }
        closeResultSet(rset);
        if (closeStatement) {
            closeStatement(statement);
        }
    }

    /**
     * closes the query statement immediately.
     * @param statement the query statement to be closed
     */
    protected static void closeStatement(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (Exception exn) {}
        }
    }

    /**
     * closes the DB connection immediately.
     * @param connection the DB connection to be closed
     */
    private static void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception exn) {}
        }
    }

    /**
     * Returns the current user name of the open connection.
     * @return current user name
     * @throws NetworkAccessException if failed to read current user or
     * if the network is not open for access
     */
    public String readCurrentUser() throws NetworkAccessException {
    	// Checked first so a closed instance fails with a clear message instead of a null
    	// connection error. Selecting USER from DUAL yields exactly one row, so the result of
    	// next() is not tested.
    	if ( !this.isOpen() )
    		throw new NetworkAccessException(
    				"Network is not open for access.");

        PreparedStatement pstmt = null;
        ResultSet rset = null;
        String queryStr =
            "select user from dual";

        logger.debug(queryStr);

        try {
        	pstmt = conn.getUnwrappedConnection().prepareStatement(queryStr);
            rset = pstmt.executeQuery();
            rset.next();
            return rset.getString(1);
        } catch (SQLException exn) {
        	throw new NetworkAccessException(exn);
        } finally {
            closeResultSet(rset);
            closeStatement(pstmt);
        }
    }

    /**
     * Reads the network metadata stored for a network from the
     * ALL_SDO_NETWORK_METADATA view and keeps it in this instance.
     * @return a NdmMetadata instance or null if the network does not exist
     * @exception NetworkAccessException if the DB access fails or the network is not open.
     * @see NdmMetadata
     */
    public NdmMetadata readMetadata() throws NetworkAccessException {
    	// Builds a fresh NdmMetadata and stores it in the metadata field; networkName and owner
    	// must already match the view's NETWORK and OWNER values exactly, since both are bound as
    	// given.
    	if ( !this.isOpen() )
    		throw new NetworkAccessException(
    				"Network is not open for access.");

        ResultSet rset = null;
        PreparedStatement pstmt = null;

        String queryStr;

        queryStr =
            "select " +
            "node_table_name, " +
            "link_table_name, " +
            "node_cost_column, " +
            "link_cost_column, " +
            " node_geom_column, " +
            "link_geom_column, " +
            "link_direction, " +
            "partition_table_name " +
            " from all_sdo_network_metadata " +
            "where network = ? and owner = ?";

        logger.debug(queryStr);

        try {
        	pstmt = conn.getUnwrappedConnection().prepareStatement(queryStr);
            pstmt.setString(1, networkName);
            pstmt.setString(2, owner);
            rset= pstmt.executeQuery();
            if (!rset.next()) return null;
            NdmMetadata metadata = new NdmMetadata(networkName);

            // Columns are read by position, so the setters below must follow the select list: node
            // table, link table, node cost, link cost, node geometry, link geometry, direction,
            // partition table.
            int index = 1;
			metadata.setNodeTableName(rset.getString(index++));
			metadata.setLinkTableName(rset.getString(index++));

			// node_cost_column, link_cost_column, node_geom_column, link_geom_column
			metadata.setNodeCostColumn(rset.getString(index++));
			metadata.setLinkCostColumn(rset.getString(index++));
			metadata.setNodeGeometryColumn(rset.getString(index++));
			metadata.setLinkGeometryColumn(rset.getString(index++));

			NdmMetadata.LinkDirection linkDirection = NdmMetadata.LinkDirection.DIRECTED;
			String direction = rset.getString(index++);
			// The comparison ignores case, so bidirected and Undirected both give UNDIRECTED; any
			// other value, including null, leaves DIRECTED.
			if (    "BIDIRECTED".equalsIgnoreCase(direction) ||
					"UNDIRECTED".equalsIgnoreCase(direction)) {
				linkDirection = NdmMetadata.LinkDirection.UNDIRECTED;
			}

			metadata.setLinkDirection(linkDirection);

			metadata.setPartitionTableName(rset.getString(index++));

			this.metadata = metadata;

            return metadata;
        } catch (SQLException exn) {
        	throw new NetworkAccessException(exn);
        } finally {
            closeResultSet(rset);
            closeStatement(pstmt);
        }
    }

    /**
     * converts a string to upper case, and leaves null as null.
     * @param str the string to convert
     * @return the upper case string
     */
    private static String toUpperCase(String str) {
        return ((str == null) ? str : str.toUpperCase());
    }

    /**
     * Checks if a network exists in the catalog or not.
     * @return true if the network exists, false if not
     * @exception NetworkAccessException if the DB access fails.
     */
    public boolean networkExists() throws NetworkAccessException {
    	// Counts rows of the current user's metadata view by the loaded metadata's name, with no
    	// owner filter, so metadata must be set; no row or a zero count gives false.
    	if ( !this.isOpen() )
    		throw new NetworkAccessException(
    				"Network is not open for access.");

        PreparedStatement pstmt = null;
        ResultSet rset = null;
        String queryStr =
            "select count(network) from " +
            "user_sdo_network_metadata where network = ? ";

        logger.debug(queryStr);

        int out = 0;
        try {
        	pstmt = conn.getUnwrappedConnection().prepareStatement(queryStr);
            pstmt.setString(1, metadata.getName());
            rset = pstmt.executeQuery();

            if (rset.next())
                out = rset.getInt(1);
            return out > 0;
        } catch (SQLException exn) {
        	throw new NetworkAccessException(exn);
        } finally {
            closeResultSet(rset);
            closeStatement(pstmt);
        }
    }

    /**
     * Registers an existing network into USER_SDO_NETWORK_METADATA.
     * @param networkName network name
     * @param networkCategory the network category
     * @param nodeTableName the node table name
     * @param linkTableName the link table name
     * @param linkDirection the link direction
     * @exception NetworkAccessException if the DB access fails.
     */
    public void registerNetwork(String networkName,
                                       String networkCategory,
                                       String nodeTableName,
                                       String linkTableName,
                                       NdmMetadata.LinkDirection linkDirection) throws NetworkAccessException {

        // Uses conn without the isOpen check, so open() must have been called. Any direction other
        // than UNDIRECTED is stored as DIRECTED; the metadata field is not changed and nothing is
        // committed here.
        String queryStr =
            "insert into user_sdo_network_metadata " +
            "(network, network_category, node_table_name, " +
            "link_table_name, link_direction) " +
            "values (?, ?, ?, ?, ?)";

        PreparedStatement pstmt = null;
        int index;
        try {
        	pstmt = conn.getUnwrappedConnection().prepareStatement(queryStr);
            index = 1;
            pstmt.setString(index++, networkName);
            pstmt.setString(index++, networkCategory);
            pstmt.setString(index++, nodeTableName);
            pstmt.setString(index++, linkTableName);
            if (linkDirection == NdmMetadata.LinkDirection.UNDIRECTED) {
                pstmt.setString(index++, "UNDIRECTED");
            }
            else {
                pstmt.setString(index++, "DIRECTED");
            }
            pstmt.execute();
        } catch (SQLException exn) {
        	throw new NetworkAccessException(exn);
        } finally {
            closeStatement(pstmt);
        }
    }

    /**
     * Removes the network's metadata row first and its user-data rows second, both keyed by
     * metadata.getName(); neither delete is committed here.
     */
    private void deleteMetadata( ) throws SQLException {
    	String queryStr =
            "delete from user_sdo_network_metadata " +
            "where network = ? ";
        logger.debug(queryStr);
        PreparedStatement pstmt = null;
        try {
        	pstmt = conn.getUnwrappedConnection().prepareStatement(queryStr);
            pstmt.setString(1, metadata.getName() );
            pstmt.execute();
        } finally {
            closeStatement(pstmt);
        }
        queryStr =
        	           "delete from user_sdo_network_user_data " +
        	           "where network = ? ";
        logger.debug(queryStr);
        PreparedStatement pstmt1 = null;
        try {
        	pstmt1 = conn.getUnwrappedConnection().prepareStatement(queryStr);
        	pstmt1.setString(1, metadata.getName() );
            pstmt1.execute();
        } finally {
            closeStatement(pstmt1);
        }
    }

    /**
     * closes the JDBC connection if it is not null and is not closed.
     * @param conn the DbConnection
     */
    protected static void closeConnection(DbConnection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception exn) {

            }
        }
    }

    /**
     * Reads random NODE_IDs of the current network.
     * @param howmany number of random node_id's you want
     * @return array of at most howmany random node IDs
     * @exception NetworkAccessException if the DB access fails.
     */
    public long[] readRandomNodeIds(int howmany) throws NetworkAccessException {
        // IDs come back in random order; the selection method is described at readRandomIds.
        return readRandomIds(metadata.getNodeTableName(),
                            NODE_ID_COLUMN_NAME, howmany);
    }

    /**
     * Reads random LINK_IDs of the current network.
     * @param howmany number of random link_id's you want
     * @return array of at most howmany random link IDs
     * @exception NetworkAccessException if the DB access fails.
     */
    public long[] readRandomLinkIds(int howmany) throws NetworkAccessException {
        return readRandomIds(metadata.getLinkTableName(),
                                LINK_ID_COLUMN_NAME, howmany);
    }

    /**
     * Sorts the whole table by dbms_random.value in an inline view and keeps the first howmany
     * rows through ROWNUM, so repeated calls give different subsets. With fewer rows than howmany,
     * every ID is returned: howmany 5 on a 3-row table gives 3 IDs.
     */
    private long[] readRandomIds(String tableName, String idName, int howmany) throws NetworkAccessException {
        ArrayList<Long> outList = new ArrayList<Long>(howmany);
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        try {
        	Connection reqConn = conn.getUnwrappedConnection();
        	// Identifiers are quoted before being concatenated because only the row limit can be
        	// bound as a parameter.
        	idName = Util.enquoteColumnName(reqConn, idName);
        	tableName = Util.enquoteTableName(reqConn, tableName);
        	String queryStr =
                "SELECT " + idName + " FROM " +
                " ( SELECT " + idName + " FROM " + tableName +
                " ORDER BY dbms_random.value ) " +
                " WHERE rownum <= ?";
            logger.debug("Query String: " + queryStr);

            pstmt = reqConn.prepareStatement(queryStr);
            pstmt.setInt(1, howmany);
            rset = pstmt.executeQuery();
            while (rset.next()) {
                outList.add(Long.valueOf(rset.getLong(1)));
            }
            closeResultSet(rset);
            closeStatement(pstmt);
        } catch (Exception exn) {
        	throw new NetworkAccessException(exn);
        } finally {
            closeResultSet(rset);
            closeStatement(pstmt);
        }

        // Copies the boxed list into a primitive array sized to the rows actually read.
        long[] sampleIds = new long[outList.size()];
        for ( int i = 0; i < sampleIds.length; i++ ) {
        	sampleIds[i] = outList.get(i).longValue();
        }
        return sampleIds;
    }

    /**
     * Reads sampled NODE_IDs of the current network.
     * @param howmany number of node_id's you want
     * @param totalNodes the total number of nodes in the network, used to compute the sample percentage
     * @return array of at most howmany sampled node IDs
     * @exception NetworkAccessException if the DB access fails.
     */
	public long[] sampleNodeIds(int howmany, int totalNodes)
			throws NetworkAccessException {
        return sampleIds(metadata.getNodeTableName(), NODE_ID_COLUMN_NAME, howmany, totalNodes);
	}

    /**
     * Reads sampled LINK_IDs of the current network.
     * @param howmany number of link_id's you want
     * @param totalLinks the total number of links in the network, used to compute the sample percentage
     * @return array of at most howmany sampled link IDs
     * @exception NetworkAccessException if the DB access fails.
     */
	public long[] sampleLinkIds(int howmany, int totalLinks)
			throws NetworkAccessException {
        return sampleIds(metadata.getLinkTableName(), LINK_ID_COLUMN_NAME, howmany, totalLinks);
	}

    private long[] sampleIds(String tableName, String idName, int howmany,
			int totalRecords) throws NetworkAccessException {
		// twice as many records as requested are sampled to have enough samples to choose from;
		// the percentage is kept within [1, 99].
		double percentage = (double)howmany*100*2/(double)totalRecords;
		// For example, howmany 100 with totalRecords 10000 gives 100*100*2/10000 = 2.0 percent;
		// howmany 600 of 1000 gives 120, cut to 99; totalRecords 0 gives infinity, also cut to 99.
		if (percentage >= 100.0) {
			percentage = 100 - 1;
		}

		// For example, howmany 10 of 100000 records gives 0.02, which is raised to 1 percent.
		if (percentage < 1) percentage = 1;

        ArrayList<Long> outList = new ArrayList<Long>(howmany);
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        try {
        	Connection reqConn = conn.getUnwrappedConnection();
        	idName = Util.enquoteColumnName(reqConn, idName);
        	tableName = Util.enquoteTableName(reqConn, tableName);
        	// SAMPLE returns a random subset of roughly that percentage of rows, so the count
        	// varies between calls and can fall below howmany; the percentage is written into the
        	// SQL as a literal rather than bound.
        	String queryStr =
                "SELECT " + idName + " FROM " + tableName
                		+ " SAMPLE (" + (percentage) + ")";
            logger.debug("Query String: " + queryStr);

            pstmt = reqConn.prepareStatement(queryStr);
            rset = pstmt.executeQuery();
            // stop when enough samples are collected.
            while (rset.next() && outList.size() < howmany) {
                outList.add(Long.valueOf(rset.getLong(1)));
            }
            closeResultSet(rset);
            closeStatement(pstmt);
        } catch (Exception exn) {
        	throw new NetworkAccessException(exn);
        } finally {
            closeResultSet(rset);
            closeStatement(pstmt);
        }

        long[] sampleIds = new long[outList.size()];
        for ( int i = 0; i < sampleIds.length; i++ ) {
        	sampleIds[i] = outList.get(i).longValue();
        }
        return sampleIds;
    }

    /**
     * Reads all node partition IDs into the given array, indexed by internal node ID.
     * The partition ID falls into the range 0 to totalPartition - 1.
     * @exception NetworkAccessException if a database access exception
     * occurred
     */
    private void readAllNodePartitions(int nodePartitions[], InternalExternalIdMap nodeIdMap)
            throws NetworkAccessException {
        // Fills the caller's array in place, so it must be long enough for the largest internal
        // node ID; node IDs from the partition table are looked up in nodeIdMap, not added.
        PreparedStatement pstmt = null;
        ResultSet rset = null;

        try {
            Connection reqConn = conn.getUnwrappedConnection();
           	String nodePartitionTable
	           	= Util.enquoteTableName(
	        		  reqConn,
	        		  metadata.getPartitionTableName());
            StringBuilder sb = new StringBuilder("select " +
            		NODE_ID_COLUMN_NAME + ", " + PARTITION_ID_COLUMN_NAME + " from ");
            sb.append(nodePartitionTable);

            String queryStr = sb.toString();
            logger.debug("Node partition query string: " + queryStr);

            pstmt = reqConn.prepareStatement(queryStr);
            rset = pstmt.executeQuery();
            int col = 1;
            while (rset.next()) {
                col = 1;
                int nodeId = nodeIdMap.getInternalId(rset.getLong(col++));
                nodePartitions[nodeId] = rset.getInt(col) - 1;	//subtract 1 since stored partition IDs start with 1.
            }
        } catch (Exception exn) {
        	throw new NetworkAccessException(exn);
        } finally {
            closeResultSet(rset);
            closeStatement(pstmt);
        }
    }


	/**
	 * Returns one entry per mapped node, indexed by internal ID. A node with no row in the
	 * partition table keeps 0, the same value a node stored in partition 1 gets.
	 */
	public int[] readAllNodePartitions(InternalExternalIdMap nodeIdMap ) throws NetworkAccessException {
		int[] nodePartitions = new int[nodeIdMap.size()];
		PreparedStatement pstmt = null;
        ResultSet rset = null;

        try {
            Connection reqConn = conn.getUnwrappedConnection();
           	String nodePartitionTable
	           	= Util.enquoteTableName(
	        		  reqConn,
	        		  metadata.getPartitionTableName());
            StringBuilder sb = new StringBuilder("select " +
            		NODE_ID_COLUMN_NAME + ", " + PARTITION_ID_COLUMN_NAME + " from ");
            sb.append(nodePartitionTable);
            sb.append(" order by partition_id");

            String queryStr = sb.toString();
            logger.debug("Node partition query string: " + queryStr);

            pstmt = reqConn.prepareStatement(queryStr);
            rset = pstmt.executeQuery();
            int col = 1;
            while (rset.next()) {
                col = 1;
                int nodeId = nodeIdMap.getInternalId(rset.getLong(col++));
                // For example, a row holding external node 1001 and partition 3, with 1001 mapped
                // to internal 7, sets nodePartitions[7] to 2.
                nodePartitions[nodeId] = rset.getInt(col) - 1;	//subtract 1 since stored partition IDs start with 1.
            }
        } catch (Exception exn) {
        	throw new NetworkAccessException(exn);
        } finally {
            closeResultSet(rset);
            closeStatement(pstmt);
        }

        return nodePartitions;
	}

	/**
     * Reads the nodes of the node table into the network model, with the cost
     * of the first node cost column if one is given.
     * If the node ID map is not empty, its internal IDs are reused; otherwise
     * new internal IDs are assigned.
     */
	private void readAllNodes(
			NetworkImpl networkModel,
			String nodeTableName,
			InternalExternalCostConverter costConverter,
			InternalExternalIdMap nodeIdMap ) throws NetworkAccessException {

        PreparedStatement pstmt = null;
        ResultSet rset = null;

        // A non-empty map means IDs were restored earlier: each node must already be in it and
        // keeps its internal ID. With an empty map, IDs are handed out by addExternalId in the
        // order the query returns rows.
        boolean restoreNodeIds = nodeIdMap.size() > 0;

        try {
            Connection reqConn = conn.getUnwrappedConnection();
           	nodeTableName
	           	= Util.enquoteTableName(
	        		  reqConn,
	        		  nodeTableName);
            StringBuilder sb = new StringBuilder("select node_id ");
            // Only the first node cost column is loaded with the network, and it must be
            // non-blank; otherwise every node gets cost 0. The other columns are read later by
            // readNodeCosts.
            boolean hasCost = nodeCostColumns != null &&
            				  nodeCostColumns.length > 0 &&
            				  nodeCostColumns[0].trim().length() > 0;
            if (hasCost) {
                // The entry may be an arithmetic expression over columns, which
                // enquoteColumnsInSqlExpression quotes token by token.
                sb.append(", " +
                		enquoteColumnsInSqlExpression(reqConn, nodeCostColumns[0]));
            }
            sb.append(" from ").append(nodeTableName);

            String queryStr = sb.toString();
            logger.debug("Node Query String: " + queryStr);

            pstmt = reqConn.prepareStatement(queryStr);
            rset = pstmt.executeQuery();
            int col = 1;
            while (rset.next()) {
                col = 1;
                long nodeIdPos = rset.getLong(col++);
                int nodeIntId;
                int nodeCost = 0;
                if ( restoreNodeIds )
                	nodeIntId = nodeIdMap.getInternalId(nodeIdPos);
                else
                	nodeIntId = nodeIdMap.addExternalId(nodeIdPos);

                if ( hasCost ) {
	                // The converter turns the database double into the int cost the network model
	                // stores.
	                nodeCost = costConverter.externalToInternalCost(
	                	rset.getDouble(col++));
                }
                networkModel.addNode( nodeIntId, nodeCost );
            }
        } catch (Exception exn) {
        	throw new NetworkAccessException(exn);
        } finally {
            closeResultSet(rset);
            closeStatement(pstmt);
        }
    }


	/**
	 * Needs loadNodesUserData to have added the user-data slots, and nodeIdMap to hold every node,
	 * because node IDs are only looked up here.
	 */
	private void readNodesUserData(
			UserData userData,
			String nodeTableName,
			boolean withGeometry,
			boolean withData,
			InternalExternalIdMap nodeIdMap ) throws NetworkAccessException {
        PreparedStatement pstmt = null;
        ResultSet rset = null;

        try {
            Connection reqConn = conn.getUnwrappedConnection();
           	nodeTableName
	           	= Util.enquoteTableName(
	        		  reqConn,
	        		  nodeTableName);
            StringBuilder sb = new StringBuilder("select node_id ");
            if ( withGeometry ) {
                String nodeGeometryColumn = metadata.getNodeGeometryColumn();
                // Falls back to a column named geometry when the metadata names no node geometry
                // column.
                if ( nodeGeometryColumn == null )
                	nodeGeometryColumn = "geometry";
	            sb.append(", " + Util.enquoteColumnName(reqConn, nodeGeometryColumn));
	        }
            if ( withData ) {
                // columns are selected in the order they are read below
                if (booleanNodeUserDataColumns != null) {
                	for ( int i = 0; i < booleanNodeUserDataColumns.length; i++ ) {
                		String columnName = booleanNodeUserDataColumns[i];
                		sb.append(", ").append(enquoteColumnsInSqlExpression(reqConn, columnName));
                	}
                }
                if (byteNodeUserDataColumns != null) {
                	for ( int i = 0; i < byteNodeUserDataColumns.length; i++ ) {
                		String columnName = byteNodeUserDataColumns[i];
                		sb.append(", ").append(enquoteColumnsInSqlExpression(reqConn, columnName));
                	}
                }
                if (floatNodeUserDataColumns != null) {
                	for ( int i = 0; i < floatNodeUserDataColumns.length; i++ ) {
                		String columnName = floatNodeUserDataColumns[i];
                		sb.append(", ").append(enquoteColumnsInSqlExpression(reqConn, columnName));
                	}
                }
                if (intNodeUserDataColumns != null) {
                	for ( int i = 0; i < intNodeUserDataColumns.length; i++ ) {
                		String columnName = intNodeUserDataColumns[i];
                		sb.append(", ").append(enquoteColumnsInSqlExpression(reqConn, columnName));
                	}
                }
                if (shortNodeUserDataColumns != null) {
                	for ( int i = 0; i < shortNodeUserDataColumns.length; i++ ) {
                		String columnName = shortNodeUserDataColumns[i];
                		sb.append(", ").append(enquoteColumnsInSqlExpression(reqConn, columnName));
                	}
                }
                if (stringNodeUserDataColumns != null) {
                	for ( int i = 0; i < stringNodeUserDataColumns.length; i++ ) {
                		String columnName = stringNodeUserDataColumns[i];
                		sb.append(", ").append(enquoteColumnsInSqlExpression(reqConn, columnName));
                	}
                }
            }
            sb.append(" from ").append(nodeTableName);

            String queryStr = sb.toString();
            logger.debug("Node Query String: " + queryStr);

            pstmt = reqConn.prepareStatement(queryStr);
            rset = pstmt.executeQuery();
            int col = 1;
            while (rset.next()) {
                col = 1;
                long nodeIdPos = rset.getLong(col++);
                // Looked up, never added, so readAllNodes or a restored map must already contain
                // this node.
                int nodeIntId = nodeIdMap.getInternalId(nodeIdPos);

                if ( withGeometry ) {
                	double ordCoords[] = null;
                	Object geoObj = null;
                	geoObj = rset.getObject(col++);
                	if ( geoObj != null ) {
	                	JGeometry jgeom = JGeometry.loadJS(JDBCUtil.getOracleSTRUCT(geoObj));
	                	if ( jgeom != null ) {
	                		// The first non-null geometry read fixes type, dimensions and SRID for
	                		// the whole user-data set; later geometries do not change it.
	                		if ( userData.getGeometryMetadata() == null ) {
		                		userData.setGeometryMetadata(
		                				new GeometryMetadata(
		                						jgeom.getType(),
		                						jgeom.getDimensions(),
		                						jgeom.getSRID()));
		                	}
		                	ordCoords = jgeom.getPoint();
	                	}
                	}
                	// Only the first two point ordinates are encoded; a node with no geometry, or
                	// one loadJS turns into null, gets an empty array.
                	int geomIntOrd[] = ordCoords == null ? new int[0]
                			: JGeometryUtility.encodePoint(ordCoords[0], ordCoords[1]);
	                userData.setOrdinates(nodeIntId, geomIntOrd);
                }
                // Values are read in the same type order the select list used: boolean, byte,
                // float, int, short, string. The index i within each type is the slot number
                // passed to userData.
                if ( withData ) {
	                if ( booleanNodeUserDataColumns != null ) {
	                	for ( int i = 0; i < booleanNodeUserDataColumns.length; i++ )
	                		userData.setBooleanUserData(i, nodeIntId, rset.getBoolean(col++));
	                }
	                if ( byteNodeUserDataColumns != null ) {
	                	for ( int i = 0; i < byteNodeUserDataColumns.length; i++ )
	                		userData.setByteUserData(i, nodeIntId, rset.getByte(col++));
	                }
	                if ( floatNodeUserDataColumns != null ) {
	                	for ( int i = 0; i < floatNodeUserDataColumns.length; i++ )
	                    	userData.setFloatUserData(i, nodeIntId, rset.getFloat(col++));
	                }
	                if ( intNodeUserDataColumns != null ) {
	                	for ( int i = 0; i < intNodeUserDataColumns.length; i++ )
	                    	userData.setIntUserData(i, nodeIntId, rset.getInt(col++));
	                }
	                if ( shortNodeUserDataColumns != null ) {
	                	for ( int i = 0; i < shortNodeUserDataColumns.length; i++ )
	                    	userData.setShortUserData(i, nodeIntId, rset.getShort(col++));
	                }
	                if ( stringNodeUserDataColumns != null ) {
	                	for ( int i = 0; i < stringNodeUserDataColumns.length; i++ )
	                    	userData.setStringUserData(i, nodeIntId, rset.getString(col++));
	                }
                }
            }
        } catch (Exception exn) {
        	throw new NetworkAccessException(exn);
        } finally {
            closeResultSet(rset);
            closeStatement(pstmt);
        }
    }

	/**
	 * Splits the expression on + - * / ( ) while keeping the delimiters, copies operators and
	 * parentheses unchanged, rewrites numeric tokens through Double.parseDouble, and passes any
	 * other token, trimmed, to Util.enquoteColumnName. For example, COST*2 becomes the enquoted
	 * COST, then *, then 2.0.
	 */
	private static String enquoteColumnsInSqlExpression(Connection conn, String expression)
	throws SQLException {
		StringTokenizer st = new StringTokenizer(expression, "+-*/()", true);
		StringBuilder sb = new StringBuilder();
		while ( st.hasMoreTokens() ) {
			String token = st.nextToken();
			if ( "/".equals(token) )
				sb.append("/");
			else if ( "*".equals(token) )
				sb.append("*");
			else if ( "+".equals(token) )
				sb.append("+");
			else if ( "-".equals(token) )
				sb.append("-");
			else if ( "(".equals(token) )
				sb.append("(");
			else if ( ")".equals(token) )
				sb.append(")");
			else if ( isNumber(token) )
				sb.append(Double.parseDouble(token));
			else
				sb.append(Util.enquoteColumnName(conn, token.trim()));
		}
		return sb.toString();
	}

	/**
	 * Matches 12, -3 and 4.5 but not .5 or 1e3; inside enquoteColumnsInSqlExpression a minus sign
	 * is already split off as a delimiter, and tokens that do not match are treated as column
	 * names.
	 */
	private static boolean isNumber(String token) {
		return token.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
	}

	/**
     * Reads the links with their first cost column (or the metadata link cost column)
     * into the network model. For bidirected links, or when the network is undirected,
     * a twin link with the negated external ID is added in the opposite direction.
     * @exception NetworkAccessException if a database access exception
     * occurred
     */
    private void readAllLinks(NetworkImpl networkModel,
    		                  String linkTableName,
    		                  InternalExternalCostConverter costConverter,
    		                  InternalExternalIdMap nodeIdMap,
                              InternalExternalIdMap linkIdMap)
    		throws NetworkAccessException {

        PreparedStatement pstmt = null;
        ResultSet rset = null;

        // Same rule as for nodes: a non-empty link map means each link must already be present,
        // while an empty one is filled in row order.
        boolean restoreLinkIds = linkIdMap.size() > 0;

        try {
            Connection reqConn = conn.getUnwrappedConnection();
           	linkTableName
	           	= Util.enquoteTableName(
	        		  reqConn,
	        		  linkTableName);
            // The first link cost column wins when non-blank; otherwise the cost column registered
            // in the network metadata is used.
            String costColumn = null;
            if ( linkCostColumns != null &&
            	 linkCostColumns.length > 0 &&
            	 linkCostColumns[0].trim().length() > 0 ) {

            	costColumn = linkCostColumns[0];
            }
            if ( costColumn == null || costColumn.trim().length() == 0 )
            	costColumn = metadata.getLinkCostColumn();

            // The optional BIDIRECTED column is appended after the cost, so below it is read after
            // the cost. Without it, a link counts as two-way only when the network is undirected.
            boolean hasBidirectedColumn = DbUtility.columnExists(linkTableName, "BIDIRECTED", reqConn);
        	StringBuilder linkQuerySb = new StringBuilder("select link_id, start_node_id, end_node_id, ")
            	.append(enquoteColumnsInSqlExpression(reqConn, costColumn));
        	if ( hasBidirectedColumn ) {
        		linkQuerySb.append(", ").append("BIDIRECTED");
        	}
            linkQuerySb.append(" from ").append(linkTableName);

            String queryStr = linkQuerySb.toString();
            logger.debug("Link cost query string: " + queryStr);

            pstmt = reqConn.prepareStatement(queryStr);
            rset = pstmt.executeQuery();
            int col = 1;
            while (rset.next()) {
                col = 1;
                long linkIdPos = rset.getLong(col++);
                long fnodePos = rset.getLong(col++);
                long tnodePos = rset.getLong(col++);

                int linkCost = costConverter.externalToInternalCost(
                		rset.getDouble(col++));

                int linkId, fnode, tnode;
                if ( restoreLinkIds )
                	linkId = linkIdMap.getInternalId(linkIdPos);
                else
                	linkId = linkIdMap.addExternalId(linkIdPos);

                // Endpoints are only looked up, so readAllNodes must have filled nodeIdMap before
                // this runs.
                fnode = nodeIdMap.getInternalId(fnodePos);
                tnode = nodeIdMap.getInternalId(tnodePos);

                networkModel.addLink( linkId, fnode, tnode, linkCost );

            	String isBidirectedStr = "N"; // link table has only directed link, let N be the default value.
            	if ( hasBidirectedColumn ) {
                	isBidirectedStr = rset.getString(col++);
            	}
            	// if the network is defined as undirected, change all links to undirected because they are already treated as bidirected.
            	boolean isBidirected =
            			this.metadata.getLinkDirection() == LinkDirection.UNDIRECTED ||
            			"Y".equalsIgnoreCase(isBidirectedStr);

            	int NO_TWIN_ID = Integer.MIN_VALUE;
            	if (isBidirected) {
                	// link is bidirected, add a twin link in the opposite direction as well.
                	int twinLinkId = linkIdMap.addExternalId(-linkIdPos);
                	// For example, link 42 from internal node a to b with cost 5 gives a twin with
                	// external ID -42 from b to a, also costing 5; readLinkCosts and
                	// readLinksUserData later find it by looking up -42.
                	networkModel.addLink( twinLinkId, tnode, fnode, linkCost);
            	}
            }
        } catch (Exception exn) {
        	throw new NetworkAccessException(exn);
        } finally {
            // Each close sits in its own try, which also absorbs the NullPointerException when the
            // query never created the result set or statement.
            try { rset.close(); } catch (Exception exn) {}
            try { pstmt.close(); } catch (Exception exn) {}
        }

    }

    /**
     * Reads the node costs and returns a 2-dimension array of costs.
     * The first array index is the cost column index.
     * The second array index is the internal node ID.
     *
     * @param costConverters the cost converters, one per node cost column
     * @param nodeIdMap the node ID map
     * @param restoredNodeIds if true, the first cost column is skipped
     * @return node costs, or null if there are no node cost columns
     * @throws NetworkAccessException if database access fails
     */
    public int[][] readNodeCosts(InternalExternalCostConverter[] costConverters, InternalExternalIdMap nodeIdMap, boolean restoredNodeIds)
    throws NetworkAccessException {

    	StringBuilder queryStrSb = null;
        ResultSet rset = null;
        PreparedStatement pstmt = null;
    	// Null when no node cost columns were configured.
    	if ( nodeCostColumns == null || nodeCostColumns.length == 0)
    		return null;
    	// With a single column that readAllNodes already loaded there is nothing left to read; the
    	// result still has one row, which is null, so cost index 0 exists.
    	if ( nodeCostColumns.length == 1 && restoredNodeIds )
    		return new int[1][];


    	int[][] nodeCosts = null;
    	// Rows for skipped or blank columns stay all zero; the second dimension is the node map
    	// size, so every internal node ID must be below it.
    	nodeCosts = new int[nodeCostColumns.length][nodeIdMap.size()];

        try {
            Connection reqConn = conn.getUnwrappedConnection();
           	String nodeTableName
	           	= Util.enquoteTableName(
	        		  reqConn,
	        		  metadata.getNodeTableName());
        	// When present, BIDIRECTED comes right after node_id in the select list, so it must be
        	// read before the cost columns to keep positions aligned.
        	boolean hasBidirectedColumn = DbUtility.columnExists(nodeTableName, "BIDIRECTED", reqConn);

        	queryStrSb = new StringBuilder("select node_id ");
        	if ( hasBidirectedColumn ) {
        		queryStrSb.append(", ").append("BIDIRECTED");
        	}
        	if ( nodeCostColumns != null ) {
        		for ( int i = 0 ; i < nodeCostColumns.length; i++ ) {
        			// The same skip test is used when building the select list and when reading
        			// rows, so col advances only for selected columns: columns A, blank, B select
        			// node_id, A, B and fill rows 0 and 2, leaving row 1 at zero.
        			if ( restoredNodeIds && i == 0 )
        				; // first cost column is skipped because it was already read with the network.
        			else if ( nodeCostColumns[i] != null && nodeCostColumns[i].trim().length() > 0 ) {
	        			String costColumn = nodeCostColumns[i].trim();
	        			queryStrSb.append(", ").append(enquoteColumnsInSqlExpression(reqConn, costColumn));
        			}
        		}
        	}
            queryStrSb.append(" from ").append(nodeTableName);

        	String queryStr = queryStrSb.toString();
            logger.debug("Node cost query string: " + queryStr);
            pstmt = reqConn.prepareStatement(queryStr);

            rset = pstmt.executeQuery();
            int col = 1;
            while ( rset.next() ) {
            	col = 1;
            	long nodePos = rset.getLong(col++);
           		int costCol = Integer.MIN_VALUE;
               	int node = nodeIdMap.getInternalId(nodePos);
            	String isBidirectedStr = "N";
            	if ( hasBidirectedColumn ) {
                	isBidirectedStr = rset.getString(col++);
            	}
            	if ( nodeCostColumns != null ) {
            		for ( int i = 0 ; i < nodeCostColumns.length; i++ ) {
            			if ( restoredNodeIds && i == 0 )
            				; // first cost column is skipped because it was already read with the network.
            			else if ( nodeCostColumns[i] != null && nodeCostColumns[i].trim().length() > 0 ) {
		           			// costConverters is indexed in step with nodeCostColumns, one
		           			// converter per column.
		           			costCol = costConverters[i].externalToInternalCost(rset.getDouble(col++));
	    	       			nodeCosts[i][node] = costCol;
            			}
            		}
            	}
            }
        } catch (Exception exn) {
        	throw new NetworkAccessException(exn);
        } finally {
            try { rset.close(); } catch (Exception exn) {}
            try { pstmt.close(); } catch (Exception exn) {}
        }

        return nodeCosts;
    }

    /**
     * Reads the link costs and returns a 2-dimension array of costs.
     * The first array index is the cost column index.
     * The second array index is the internal link ID; twin links of
     * bidirected links get the same cost.
     *
     * @param costConverters the cost converters, one per link cost column
     * @param linkIdMap the link ID map
     * @param restoreLinkIds if true, the first cost column is skipped
     * @return link costs, or null if there are no link cost columns
     * @throws NetworkAccessException if database access fails
     */
    public int[][] readLinkCosts(InternalExternalCostConverter[] costConverters,
    						InternalExternalIdMap linkIdMap,
    						boolean restoreLinkIds)
    throws NetworkAccessException {

    	StringBuilder queryStrSb = null;
        ResultSet rset = null;
        PreparedStatement pstmt = null;
    	// Null without link cost columns; the single restored column case returns a one-row array,
    	// as in readNodeCosts.
    	if ( linkCostColumns == null || linkCostColumns.length == 0)
    		return null;
    	if ( linkCostColumns.length == 1 && restoreLinkIds )
    		return new int[1][];


    	int[][] linkCosts = null;
        // Sized by the link map, which also holds twin IDs, so twin slots fit in each row.
        linkCosts = new int[linkCostColumns.length][linkIdMap.size()];

        try {
            Connection reqConn = conn.getUnwrappedConnection();
           	String linkTableName
	           	= Util.enquoteTableName(
	        		  reqConn,
	        		  metadata.getLinkTableName());
            boolean hasBidirectedColumn = DbUtility.columnExists(linkTableName, "BIDIRECTED", reqConn);

        	queryStrSb = new StringBuilder("select link_id ");
        	if ( hasBidirectedColumn ) {
        		queryStrSb.append(", ").append("BIDIRECTED");
        	}
        	if ( linkCostColumns != null ) {
        		for ( int i = 0 ; i < linkCostColumns.length; i++ ) {
        			if ( restoreLinkIds && i == 0 )
        				; // first cost column is skipped because it was already read with the network.
        			else if ( linkCostColumns[i] != null && linkCostColumns[i].trim().length() > 0 ) {
	        			String costColumn = linkCostColumns[i].trim();
	        			queryStrSb.append(", ").append(enquoteColumnsInSqlExpression(reqConn, costColumn));
        			}
        		}
        	}
            queryStrSb.append(" from ").append(linkTableName);

        	String queryStr = queryStrSb.toString();
            logger.debug("Link Query String: " + queryStr);
            pstmt = reqConn.prepareStatement(queryStr);

            rset = pstmt.executeQuery();
            int col = 1;
            while ( rset.next() ) {
            	col = 1;
            	long linkPos = rset.getLong(col++);
           		int costCol = Integer.MIN_VALUE;
            	int link = linkIdMap.getInternalId(linkPos);
            	String isBidirectedStr = "N";
            	if ( hasBidirectedColumn ) {
                	isBidirectedStr = rset.getString(col++);
            	}
            	// if the network is defined as undirected, change all links to undirected because they are already treated as bidirected.
            	boolean isBidirected =
            			this.metadata.getLinkDirection() == LinkDirection.UNDIRECTED ||
            			"Y".equalsIgnoreCase(isBidirectedStr);
            	int twinId = Integer.MIN_VALUE;
            	if ( isBidirected ) {
		           	// The twin ID exists because readAllLinks added -linkPos for each two-way
		           	// link; link 42, for example, fills its own slot and the slot of -42 with the
		           	// same cost.
		           	twinId = linkIdMap.getInternalId(-linkPos);
            	}
            	if ( linkCostColumns != null ) {
            		for ( int i = 0 ; i < linkCostColumns.length; i++ ) {
            			// As in readNodeCosts, the skip test matches the one used for the select
            			// list, keeping column positions aligned.
            			if ( restoreLinkIds && i == 0 )
            				; // first cost column is skipped because it was already read with the network.
            			else if ( linkCostColumns[i] != null && linkCostColumns[i].trim().length() > 0 ) {
		           			costCol = costConverters[i].externalToInternalCost(rset.getDouble(col++));
	    	       			linkCosts[i][link] = costCol;
	    	       			if ( isBidirected ) {
		    	       			linkCosts[i][twinId] = costCol;
	    	       			}
            			}
            		}
            	}
            }
        } catch (Exception exn) {
        	throw new NetworkAccessException(exn);
        } finally {
            try { rset.close(); } catch (Exception exn) {}
            try { pstmt.close(); } catch (Exception exn) {}
        }

        return linkCosts;
    }

    private void readLinksUserData(
    		UserData userData,
			String linkTableName,
			boolean withGeometry,
			boolean withData,
			InternalExternalIdMap linkIdMap ) throws NetworkAccessException {
        PreparedStatement pstmt = null;
        ResultSet rset = null;

        try {
            Connection reqConn = conn.getUnwrappedConnection();
           	String linkTableName1
	           	= Util.enquoteTableName(
	        		  reqConn,
	        		  linkTableName);

           	// As for nodes, user-data slots must be added and the link map filled first. The
           	// select order is link_id, optional BIDIRECTED, optional geometry, then user data by
           	// type, and the reads below follow it.
           	boolean hasBidirectedColumn = DbUtility.columnExists(linkTableName1, "BIDIRECTED", reqConn);
        	StringBuilder linkQuerySb = new StringBuilder("select link_id ");
        	if ( hasBidirectedColumn ) {
        		linkQuerySb.append(", ").append("BIDIRECTED");
        	}

            // Unlike nodes, there is no fallback name when the metadata gives no link geometry
            // column.
            String geometryColumn = metadata.getLinkGeometryColumn();
            if ( withGeometry ) {
            	linkQuerySb.append(", " + Util.enquoteColumnName(reqConn, geometryColumn));
            }
            if ( withData ) {
            	if (booleanLinkUserDataColumns != null) {
					for ( int i = 0; i < booleanLinkUserDataColumns.length; i++ ) {
						String columnName = booleanLinkUserDataColumns[i];
						linkQuerySb.append(", ").append(enquoteColumnsInSqlExpression(reqConn, columnName));
					}
				}
				if (byteLinkUserDataColumns != null) {
					for ( int i = 0; i < byteLinkUserDataColumns.length; i++ ) {
						String columnName = byteLinkUserDataColumns[i];
						linkQuerySb.append(", ").append(enquoteColumnsInSqlExpression(reqConn, columnName));
					}
				}
				if (floatLinkUserDataColumns != null) {
					for ( int i = 0; i < floatLinkUserDataColumns.length; i++ ) {
						String columnName = floatLinkUserDataColumns[i];
						linkQuerySb.append(", ").append(enquoteColumnsInSqlExpression(reqConn, columnName));
					}
				}
				if (intLinkUserDataColumns != null) {
					for ( int i = 0; i < intLinkUserDataColumns.length; i++ ) {
						String columnName = intLinkUserDataColumns[i];
						linkQuerySb.append(", ").append(enquoteColumnsInSqlExpression(reqConn, columnName));
					}
				}
				if (shortLinkUserDataColumns != null) {
					for ( int i = 0; i < shortLinkUserDataColumns.length; i++ ) {
						String columnName = shortLinkUserDataColumns[i];
						linkQuerySb.append(", ").append(enquoteColumnsInSqlExpression(reqConn, columnName));
					}
				}
				if (stringLinkUserDataColumns != null) {
					for ( int i = 0; i < stringLinkUserDataColumns.length; i++ ) {
						String columnName = stringLinkUserDataColumns[i];
						linkQuerySb.append(", ").append(enquoteColumnsInSqlExpression(reqConn, columnName));
					}
				}
            }
            linkQuerySb.append(" from ").append(linkTableName1);

            String queryStr = linkQuerySb.toString();
            logger.debug("Link Query String: " + queryStr);

            pstmt = reqConn.prepareStatement(queryStr);
            rset = pstmt.executeQuery();
            int col = 1;
            while ( rset.next() ) {
            	col = 1;
                long linkPos = rset.getLong(col++);
               	int costCol = Integer.MIN_VALUE;
               	int link = linkIdMap.getInternalId(linkPos);
               	String isBidirectedStr = "N";
               	if ( hasBidirectedColumn ) {
                   	isBidirectedStr = rset.getString(col++);
               	}
            	// if the network is defined as undirected, change all links to undirected because they are already treated as bidirected.
            	boolean isBidirected =
            			this.metadata.getLinkDirection() == LinkDirection.UNDIRECTED ||
            			"Y".equalsIgnoreCase(isBidirectedStr);
            	int twinId = Integer.MIN_VALUE;
            	if ( isBidirected ) {
		           	// Needed before geometry and data are read, so that each value can be copied
		           	// to the twin as well.
		           	twinId = linkIdMap.getInternalId(-linkPos);
            	}

                if ( withGeometry ) {
                	double ordCoords[] = null;
                	Object geoObj = null;
                	geoObj = rset.getObject(col++);
                	if ( geoObj != null ) {
	                	JGeometry jgeom = JGeometry.loadJS(JDBCUtil.getOracleSTRUCT(geoObj));
	                	if ( jgeom != null ) {
	                		if ( userData.getGeometryMetadata() == null ) {
		                		userData.setGeometryMetadata(
		                				new GeometryMetadata(
		                						jgeom.getType(),
		                						jgeom.getDimensions(),
		                						jgeom.getSRID()));
		                	}
		                	// The flat ordinate array (x1, y1, x2, y2, ...) is encoded as a whole.
		                	ordCoords = jgeom.getOrdinatesArray();
	                	}
                	}
                	int[] geomIntOrd = JGeometryUtility.encodePoints(ordCoords);
	                userData.setOrdinates(link, geomIntOrd);
	                // The twin runs the other way, so it gets the encoded array in reverse element
	                // order.
	                if ( isBidirected )
	                	userData.setOrdinates(twinId, reverseIntArray(geomIntOrd));
                }

                // Each value is stored for the link and, for a two-way link, copied unchanged to
                // its twin.
                if ( withData ) {
	                if ( booleanLinkUserDataColumns != null ) {
	                	for ( int i = 0; i < booleanLinkUserDataColumns.length; i++ ) {
	                		boolean data = rset.getBoolean(col++);
	                		userData.setBooleanUserData(i, link, data);
	    	                if ( isBidirected )
	    	                	userData.setBooleanUserData(i, twinId, data);
	                	}
	                }
	                if ( byteLinkUserDataColumns != null ) {
	                	for ( int i = 0; i < byteLinkUserDataColumns.length; i++ ) {
	                		byte data = rset.getByte(col++);
	                		userData.setByteUserData(i, link, data);
	    	                if ( isBidirected )
	    	                	userData.setByteUserData(i, twinId, data);
	                	}
	                }
	                if ( floatLinkUserDataColumns != null ) {
	                	for ( int i = 0; i < floatLinkUserDataColumns.length; i++ ) {
	                		float data = rset.getFloat(col++);
	                		userData.setFloatUserData(i, link, data);
	    	                if ( isBidirected )
	    	                	userData.setFloatUserData(i, twinId, data);
	                	}
	                }
	                if ( intLinkUserDataColumns != null ) {
	                	for ( int i = 0; i < intLinkUserDataColumns.length; i++ ) {
	                		int data = rset.getInt(col++);
	                		userData.setIntUserData(i, link, data);
	    	                if ( isBidirected )
	    	                	userData.setIntUserData(i, twinId, data);
	                	}
	                }
	                if ( shortLinkUserDataColumns != null ) {
	                	for ( int i = 0; i < shortLinkUserDataColumns.length; i++ ) {
	                		short data = rset.getShort(col++);
	                		userData.setShortUserData(i, link, data);
	    	                if ( isBidirected )
	    	                	userData.setShortUserData(i, twinId, data);
	                	}
	                }
	                if ( stringLinkUserDataColumns != null ) {
	                	for ( int i = 0; i < stringLinkUserDataColumns.length; i++ ) {
	                		String data = rset.getString(col++);
	                		userData.setStringUserData(i, link, data);
	    	                if ( isBidirected )
	    	                	userData.setStringUserData(i, twinId, data);
	                	}
	                }
                }
            }
        } catch (Exception exn) {
        	throw new NetworkAccessException(exn);
        } finally {
            try { rset.close(); } catch (Exception exn) {}
            try { pstmt.close(); } catch (Exception exn) {}
        }
    }


	/**
	 * Returns a new array in reverse order: {1, 2, 3} becomes {3, 2, 1}; an empty array gives an
	 * empty array.
	 */
	private static double[] reverseDoubleArray(double[] ordinatesArray) {
		int size = ordinatesArray.length;
		double reverseArray[] = new double[size];
		for ( int i = 0; i < size; i++ )
			reverseArray[i] = ordinatesArray[size - i - 1];
		return reverseArray;
	}

	/**
	 * Same reversal for long arrays, always into a new array of the same length.
	 */
	private static long[] reverseLongArray(long[] ordinatesArray) {
		int size = ordinatesArray.length;
		long reverseArray[] = new long[size];
		for ( int i = 0; i < size; i++ )
			reverseArray[i] = ordinatesArray[size - i - 1];
		return reverseArray;
	}

	/**
	 * Same reversal for int arrays; readLinksUserData uses it for twin geometries.
	 */
	private static int[] reverseIntArray(int[] ordinatesArray) {
		int size = ordinatesArray.length;
		int reverseArray[] = new int[size];
		for ( int i = 0; i < size; i++ )
			reverseArray[i] = ordinatesArray[size - i - 1];
		return reverseArray;
	}

	/**
     * Returns the geometries of the specified nodes.
     * @param nodeIdList the array of node IDs to retrieve geometries.
     * @return an array of node geometries corresponding to the input nodeIdList.
     */
    public JGeometry[] readNodeGeometries(long nodeIdList[]) throws NetworkAccessException {
    	// Uses the fixed NODE_ID and GEOMETRY column names rather than the geometry column from
    	// metadata.
    	return readGeometries(nodeIdList, metadata.getNodeTableName(),
    			"NODE_ID", "GEOMETRY");
    }

    /**
     * Results are keyed by ID in a hash map and copied out in input order, so geometries[i]
     * belongs to idList[i]; an ID with no row or a null geometry leaves null, and a repeated ID
     * gets the same geometry in each position.
     */
    private JGeometry[] readGeometries(
    		long idList[],
    		String tableName,
    		String idColumnName,
    		String geoColumnName) throws NetworkAccessException {

   	    PreparedStatement pstmt = null;
   	    ResultSet rset = null;
   	    LongHashMap geomHash = new LongHashMap(idList.length);
   	    JGeometry[] geometries = new JGeometry[idList.length];

        try {
            Connection reqConn = conn.getUnwrappedConnection();

            tableName = Util.enquoteTableName(reqConn, tableName);
            idColumnName = Util.enquoteColumnName(reqConn, idColumnName);
            geoColumnName = Util.enquoteColumnName(reqConn, geoColumnName);

            String returnColumns = idColumnName + ", " + geoColumnName;
            // QueryUtility builds the statement for the given ID list; the empty string is passed
            // as the table alias.
            pstmt = QueryUtility.prepareIDListStatement(
                reqConn,
                tableName,
                "",
                returnColumns,
                idColumnName,
                idList,
                null,
                null);
            rset = pstmt.executeQuery();
            long id;
            while (rset.next()) {
                id = rset.getLong(1);
                Object obj = rset.getObject(2);
                if ( obj != null ) {
                	JGeometry geom = JGeometry.loadJS(JDBCUtil.getOracleSTRUCT(obj));
	                geomHash.put(id, geom);

	                // toStringFull is built only when the logger level is 0 or below, since it can
	                // be long for complex geometries.
	                if ( logger.getLevel() <= 0 )
	                	logger.finest("element " + id + " geom: " + geom.toStringFull());
                }
            }
            for ( int i = 0; i < idList.length; i++ ) {
            	geometries[i] = (JGeometry)geomHash.get(idList[i]);
            }
        } catch (Exception exn) {
        	throw new NetworkAccessException(exn);
        } finally {
            try { rset.close(); } catch (Exception exn) {}
            try { pstmt.close(); } catch (Exception exn) {}
        }
        return geometries;
    }

    /**
     * Returns the geometries of the specified links.
     * @param linkIdList the array of link IDs to retrieve geometries.
     * @return an array of link geometries corresponding to the input linkIdList.
     */
    public JGeometry[] readLinkGeometries(long linkIdList[]) throws NetworkAccessException {
    	// Same mapping to input order as readGeometries, but with the link table name as stored in
    	// metadata, the alias a, and the fixed columns link_id and geometry.
    	String linkTableName = metadata.getLinkTableName();

   	    PreparedStatement pstmt = null;
   	    ResultSet rset = null;
   	    LongHashMap geomHash = new LongHashMap(linkIdList.length);
   	    JGeometry[] geometries = new JGeometry[linkIdList.length];

        try {
        	Connection reqConn = conn.getUnwrappedConnection();
            pstmt = QueryUtility.prepareIDListStatement(
                reqConn,
                linkTableName,
                "a",
                "link_id, geometry",
                "a.link_id",
                linkIdList,
                null,
                null);
            rset = pstmt.executeQuery();
            long linkId;
            while (rset.next()) {
                linkId = rset.getLong(1);
                Object obj = rset.getObject(2);
                if ( obj != null ) {
                	JGeometry geom = JGeometry.loadJS(JDBCUtil.getOracleSTRUCT(obj));
	                geomHash.put(linkId, geom);

	                if ( logger.getLevel() <= 0 )
	                	logger.finest("link " + linkId + " geom: " + geom.toStringFull());
                }
            }
            for ( int i = 0; i < linkIdList.length; i++ ) {
            	geometries[i] = (JGeometry)geomHash.get(linkIdList[i]);
            }
        } catch (Exception exn) {
        	throw new NetworkAccessException(exn);
        } finally {
            try { rset.close(); } catch (Exception exn) {}
            try { pstmt.close(); } catch (Exception exn) {}
        }
        return geometries;
    }

    /**
     * Returns all the node IDs of a partition that are within certain distance from a lineString.
     * @param partitionId the partition id of the partition to query
     * @param lineString the lineString from which to find all the nodes
     * @param distanceInMeters the distance in meters
     * @return an array of node IDs that are within the distance from the lineString.
     */
	public long[] readNodesOnLineString(int partitionId, JGeometry lineString, double distanceInMeters) throws NetworkAccessException {

   	    // Joins the node and partition tables on node_id, keeps one partition, and filters with
   	    // SDO_WITHIN_DISTANCE; the result holds external node IDs in the order the query returns
   	    // them.
   	    PreparedStatement pstmt = null;
   	    ResultSet rset = null;
   	    LongArrayList nodeIds = new LongArrayList();

        try {
        	Connection reqConn = conn.getUnwrappedConnection();
        	String nodeTableName = Util.enquoteTableName(reqConn, metadata.getNodeTableName());
        	String nodeParTableName = Util.enquoteTableName(reqConn, metadata.getPartitionTableName());
        	String nodeGeomName = Util.enquoteColumnName(reqConn, metadata.getNodeGeometryColumn());

        	StringBuilder sb = new StringBuilder( "select n." + NODE_ID_COLUMN_NAME + " from ");
        	sb.append(nodeTableName).append(" n, ").append(nodeParTableName).append(" p  where p.partition_id = ?");
        	sb.append( " and n.node_id = p.node_id ");
        	// The distance is written into the parameter string, e.g. 25.0 gives 'distance=25.0
        	// unit=m'; only the partition ID and the geometry are bound.
        	sb.append( " and sdo_within_distance ( n." + nodeGeomName + ", ?, 'distance=" + distanceInMeters + " unit=m' ) = 'TRUE' " );

            String queryStr = sb.toString();

            // convert JGeometry to Struct
            Struct queryGeometry = JGeometry.storeJS(lineString, reqConn);

            pstmt = reqConn.prepareStatement(queryStr);

            // partition IDs start at 1 in the database and at 0 in the API
            pstmt.setInt(1, partitionId + 1);
            pstmt.setObject(2, queryGeometry);

            rset = pstmt.executeQuery();
            while (rset.next()) {
            	long nodeId = rset.getLong(1);
                nodeIds.add(nodeId);
            }
        } catch (Exception exn) {
        	throw new NetworkAccessException(exn);
        } finally {
            try { rset.close(); } catch (Exception exn) {}
            try { pstmt.close(); } catch (Exception exn) {}
        }
        return nodeIds.toArray();
    }

    /**
     * Parallel arrays: names[i] goes with values[i]; both are null when the source map was null or
     * empty.
     */
    private static class UserDataNameValues {
    	String names[];
    	Object values[];

    	UserDataNameValues(String[] names,
    			Object[] values) {
			this.names = names;
			this.values = values;
    	}
    }

    /**
     * Returns the select-list and placeholder fragments, each entry led by a comma: columns A and
     * B give ", <A>, <B>", each passed through enquoteColumnsInSqlExpression, and ", ?, ?". A null
     * array gives two empty strings.
     */
    private static String[] getUserDataNameValueSqlStr(Connection reqConn, String... userDataColumns) throws SQLException {
		StringBuilder names = new StringBuilder();
		StringBuilder values = new StringBuilder();

		if ( userDataColumns != null ) {
			for ( String columnName : userDataColumns) {
				columnName = enquoteColumnsInSqlExpression(reqConn, columnName);
				names.append(", ").append(columnName);
				values.append(", ").append("?");
			}
		}

    	return new String[]{names.toString(), values.toString()};
	}

	/**
	 * Builds a column-definition fragment: names {X}, types {VARCHAR2} and sizes {20} give ", X
	 * VARCHAR2(20)"; a size below 1 drops the parentheses. types and sizes must be at least as
	 * long as names, and names are not quoted.
	 */
	private static String getUserDataNameTypeSqlStr(
			String[] userDataNames,
			String[] userDataTypes,
			int[] userDataColumns) {

		StringBuilder userDataSqlStr = new StringBuilder();
		for ( int i = 0; i < userDataNames.length; i++ ) {
			userDataSqlStr.append(", ").append(
				userDataNames[i]	).append(
				' ').append(
						userDataTypes[i]);
			if ( userDataColumns[i] >= 1 )
				userDataSqlStr.append('(').append(
						userDataColumns[i]).append(
						')');
		}
		return userDataSqlStr.toString();
	}

    @Override
    public DynamicNetwork loadNetwork(
    		boolean withPartitions,
    		InternalExternalCostConverter costConverter,
    		InternalExternalIdMap nodeIdMap,
    		InternalExternalIdMap linkIdMap) throws NetworkAccessException {

    	// Opens only when closed and closes again afterwards, which commits through close(); a
    	// caller that had opened the instance keeps it open.
    	boolean closed = !this.isOpen;
    	if ( closed ) this.open();
    	try {
			return this.readWholeNetwork(withPartitions, costConverter, nodeIdMap, linkIdMap);
    	} finally {
    		if ( closed ) this.close();
    	}
	}

    /**
     * Cached by the constructor; readVersion queries the table again.
     */
    public String getVersion() {
		return this.version;
	}

    /**
     * Returns null when the instance is closed, the version table is missing or empty, or any
     * error occurs; errors are logged at info level and not thrown. Only the first row's
     * data_version is read.
     */
    public String readVersion() {
        PreparedStatement pstmt = null;
        ResultSet rset = null;

    	if ( !this.isOpen() ) return null;
    	String tableName = metadata.getVersionTableName();
    	try {
            Connection reqConn = conn.getUnwrappedConnection();
            if ( DbUtility.tableExists(tableName, reqConn)) {
            	tableName = Util.enquoteTableName(reqConn, tableName);

	            String queryStr = "select data_version from " + tableName;
	            logger.debug(queryStr);
	            pstmt = reqConn.prepareStatement(queryStr);
	            rset = pstmt.executeQuery();
	            if ( !rset.next() ) return null;
	            return rset.getString(1);
            } else {
            	return null;
            }
        } catch (Throwable e) {
        	logger.info("NdmDao read data_version from version table " + tableName + " failed: " + e.getMessage());
        	return null;
        } finally {
            closeResultSet(rset);
            closeStatement(pstmt);
        }
	}

	/**
	 * Merges both arrays without duplicates through a HashSet, so order is not kept: {A, B} and
	 * {B, C} give three names in hash order. A null array counts as empty.
	 */
	private String[] combineArray(String[] nodeCosts, String[] linkCosts) {
		Set<String> set = new HashSet<String>();
		if ( nodeCosts != null )
			for ( int i = 0; i < nodeCosts.length; i++ )
				set.add(nodeCosts[i]);
		if ( linkCosts != null )
			for ( int i = 0; i < linkCosts.length; i++ )
				set.add(linkCosts[i]);
		return set.toArray(new String[0]);
	}

	/**
     * Reads the whole network (nodes and links) into an in-memory network.
     * @param readPartitions whether to also read the node partitions
     * @param costConverter the cost converter
     * @param nodeIdMap the node ID map
     * @param linkIdMap the link ID map
     * @return the network
     * @exception NetworkAccessException if the network is not open, the metadata
     * does not exist or a database access fails
     */
	public NetworkImpl readWholeNetwork(
			boolean readPartitions,
			InternalExternalCostConverter costConverter,
			InternalExternalIdMap nodeIdMap,
			InternalExternalIdMap linkIdMap
    	) throws NetworkAccessException {
		// Metadata is loaded on demand when the field is still null; a missing network then fails
		// below.
		if ( !this.isOpen() )
    		throw new NetworkAccessException(
    				"Network is not open for access.");

		if ( this.metadata == null ) {
			metadata = readMetadata();
		}

		if ( this.metadata == null ) {
			throw new NetworkAccessException("Metadata does not exist for network " + this.networkName);
		}

		NetworkImpl network = new NetworkImpl();
		// The directed flag comes from metadata; in an undirected network readAllLinks also adds a
		// twin for each link.
		network.setIsDirected(metadata.getLinkDirection() == LinkDirection.DIRECTED);

		String nodeTableName = metadata.getNodeTableName();
		String linkTableName = metadata.getLinkTableName();
        // Order matters: links look up node IDs that readAllNodes added, and the partition array
        // is sized from the filled node map.
        readAllNodes(network, nodeTableName, costConverter, nodeIdMap);
        readAllLinks(network, linkTableName, costConverter, nodeIdMap, linkIdMap);
        if ( readPartitions ) {
        	network.setNodePartitions(readAllNodePartitions(nodeIdMap));
        }

        return network;
	}


	public void loadNodesUserData(
			UserData userData,
			boolean withGeometry,
			boolean withData,
			InternalExternalIdMap nodeIdMap) throws NetworkAccessException {

		//read with geometry flag or with user data flag only when there is geometry or any user data
		boolean withGeometryOrUserData = withGeometry;

        // Each non-empty type adds that many slots to userData before reading, so
        // readNodesUserData can write slot i of each type; when withData is false no slots are
        // added and at most geometry is read.
        if ( withData && booleanNodeUserDataColumns != null && booleanNodeUserDataColumns.length > 0 ) {
        	userData.addBooleanUserData(booleanNodeUserDataColumns.length);
        	withGeometryOrUserData = true;
        }
        if ( withData && byteNodeUserDataColumns != null && byteNodeUserDataColumns.length > 0 ) {
        	userData.addByteUserData(byteNodeUserDataColumns.length);
        	withGeometryOrUserData = true;
        }
        if ( withData && floatNodeUserDataColumns != null && floatNodeUserDataColumns.length > 0 ) {
        	userData.addFloatUserData(floatNodeUserDataColumns.length);
        	withGeometryOrUserData = true;
        }
        if ( withData && intNodeUserDataColumns != null && intNodeUserDataColumns.length > 0 ) {
        	userData.addIntUserData(intNodeUserDataColumns.length);
        	withGeometryOrUserData = true;
        }
        if ( withData && shortNodeUserDataColumns != null && shortNodeUserDataColumns.length > 0 ) {
        	userData.addShortUserData(shortNodeUserDataColumns.length);
        	withGeometryOrUserData = true;
        }
        if ( withData && stringNodeUserDataColumns != null && stringNodeUserDataColumns.length > 0 ) {
        	userData.addStringUserData(stringNodeUserDataColumns.length);
        	withGeometryOrUserData = true;
        }


        // The table scan is skipped when neither geometry nor any data column is wanted.
        if ( withGeometryOrUserData ) {
        	readNodesUserData(userData, metadata.getNodeTableName(), withGeometry, withData, nodeIdMap);
        }
	}


	/**
	 * Mirrors loadNodesUserData for links; the link map must already include the twin IDs of
	 * two-way links, since readLinksUserData looks them up.
	 */
	public void loadLinksUserData(
			UserData userData,
			boolean withGeometry,
			boolean withData,
			InternalExternalIdMap linkIdMap) throws NetworkAccessException {

		//read with geometry flag or with user data flag only when there is geometry or any user data
		boolean withGeometryOrUserData = withGeometry;

        if ( withData && booleanLinkUserDataColumns != null && booleanLinkUserDataColumns.length > 0 ) {
        	userData.addBooleanUserData(booleanLinkUserDataColumns.length);
        	withGeometryOrUserData = true;
        }
        if ( withData && byteLinkUserDataColumns != null && byteLinkUserDataColumns.length > 0 ) {
        	userData.addByteUserData(byteLinkUserDataColumns.length);
        	withGeometryOrUserData = true;
        }
        if ( withData && floatLinkUserDataColumns != null && floatLinkUserDataColumns.length > 0 ) {
        	userData.addFloatUserData(floatLinkUserDataColumns.length);
        	withGeometryOrUserData = true;
        }
        if ( withData && intLinkUserDataColumns != null && intLinkUserDataColumns.length > 0 ) {
        	userData.addIntUserData(intLinkUserDataColumns.length);
        	withGeometryOrUserData = true;
        }
        if ( withData && shortLinkUserDataColumns != null && shortLinkUserDataColumns.length > 0 ) {
        	userData.addShortUserData(shortLinkUserDataColumns.length);
        	withGeometryOrUserData = true;
        }
        if ( withData && stringLinkUserDataColumns != null && stringLinkUserDataColumns.length > 0 ) {
        	userData.addStringUserData(stringLinkUserDataColumns.length);
        	withGeometryOrUserData = true;
        }

        if ( withGeometryOrUserData ) {
        	readLinksUserData(userData, metadata.getLinkTableName(), withGeometry, withData, linkIdMap);
        }
	}


	/**
	 * Builds the ordinary network first, then converts it with NetworkUtility, handing the same ID
	 * maps to the conversion.
	 */
	public DynamicNetwork readDualNetwork(boolean withPartitions, InternalExternalCostConverter costConverter,
			InternalExternalIdMap nodeIdMap,
			InternalExternalIdMap linkIdMap) throws NetworkAccessException {

		NetworkImpl originalNetwork = readWholeNetwork(withPartitions, costConverter, nodeIdMap, linkIdMap);
		return NetworkUtility.originalNetworkToDualNetwork(originalNetwork, nodeIdMap, linkIdMap);
	}

	/**
	 * Every element must be a Long, or the cast throws ClassCastException; the order follows the
	 * set's iterator.
	 */
	static long[] setToLongArray(Set<Object> nodeIS) {
		long[] outArray = new long[nodeIS.size()];
		int i = 0;
		for (Object obj : nodeIS) {
			outArray[i++] = ((Long)obj).longValue();
		}
		return outArray;
	}

	/**
	 * Names and values come out in the map's entry-set iteration order, which keeps each pair at
	 * the same index.
	 */
	private static UserDataNameValues getUserDataNameValues(
			Map<String, Object> userDataMap) {
		if ( userDataMap == null || userDataMap.size() == 0) {
			return new UserDataNameValues(null, null);
		}
		String[] userDataNames = new String[userDataMap.size()];
		Object[] userDataValues = new Object[userDataMap.size()];
		int i = 0;
		Set<Map.Entry<String, Object>> udEntrySet = userDataMap.entrySet();
		for ( Map.Entry<String, Object> ude : udEntrySet ) {
			userDataNames[i] = ude.getKey();
			userDataValues[i] = ude.getValue();
			i++;
		}
		return new UserDataNameValues(userDataNames, userDataValues);
	}

	/**
	 * Commits the work done so far on the shared connection, such as ID maps or buffer rows; an
	 * SQLException is wrapped.
	 */
	public void commit() throws NetworkAccessException {
		try {
			conn.getUnwrappedConnection().commit();
		} catch (SQLException e) {
			throw new NetworkAccessException(e);
		}
	}

	/**
	 * Rolls back uncommitted work on the shared connection; DDL such as create or truncate has
	 * already committed in Oracle and is not undone.
	 */
	public void rollback() throws NetworkAccessException {
		try {
			conn.getUnwrappedConnection().rollback();
		} catch (SQLException e) {
			throw new NetworkAccessException(e);
		}
	}

   /**
    * Returns the maximum node ID of the node table.
    * @return the maximum node ID
    * @throws NetworkAccessException
    */
   public Comparable readMaxNodeId() throws NetworkAccessException {

		if ( !this.isOpen() )
    		throw new NetworkAccessException(
    				"Network is not open for access.");

        PreparedStatement pstmt = null;
        ResultSet rset = null;

        try {
            Connection reqConn = conn.getUnwrappedConnection();

        	String nodeTableName = Util.enquoteTableName(reqConn, this.metadata.getNodeTableName());

            String queryStr = "select max(node_id) from " + nodeTableName;
            logger.debug(queryStr);
            pstmt = reqConn.prepareStatement(queryStr);
            rset = pstmt.executeQuery();
            // MAX over an empty table still returns one row holding NULL, which getLong reads as
            // 0, so an empty table gives Long 0; the Integer 0 branch covers a result with no row
            // at all.
            if ( !rset.next() ) return Integer.valueOf(0);
            return Long.valueOf(rset.getLong(1));
        } catch (SQLException exn) {
        	throw new NetworkAccessException(exn);
        } finally {
            closeResultSet(rset);
            closeStatement(pstmt);
        }
	}

   /**
    * Returns the maximum link ID of the link table.
    * @return the maximum link ID
    * @throws NetworkAccessException
    */
   public Comparable readMaxLinkId() throws NetworkAccessException {

		// Same as readMaxNodeId but over link_id in the link table.
		if ( !this.isOpen() )
    		throw new NetworkAccessException(
    				"Network is not open for access.");

        PreparedStatement pstmt = null;
        ResultSet rset = null;

        try {
            Connection reqConn = conn.getUnwrappedConnection();

        	String linkTableName = Util.enquoteTableName(reqConn, this.metadata.getLinkTableName());

            String queryStr = "select max(link_id) from " + linkTableName;
            logger.debug(queryStr);
            pstmt = reqConn.prepareStatement(queryStr);
            rset = pstmt.executeQuery();
            if ( !rset.next() ) return Integer.valueOf(0);
            return Long.valueOf(rset.getLong(1));
        } catch (SQLException exn) {
        	throw new NetworkAccessException(exn);
        } finally {
            closeResultSet(rset);
            closeStatement(pstmt);
        }
	}

	/**
	 * Counts distinct IDs stored in the table, so a two-way link counts once even though loading
	 * gives it a twin.
	 */
	public int readNumLinks() throws NetworkAccessException {

		if ( !this.isOpen() )
    		throw new NetworkAccessException(
    				"Network is not open for access.");

        Statement stmt = null;
        ResultSet rset = null;

        try {
        	String linkTableName = Util.enquoteTableName(conn.getUnwrappedConnection(), this.metadata.getLinkTableName());

            String queryStr = "select count(distinct link_id) from " + linkTableName;
            logger.debug(queryStr);
            // A plain Statement is enough because nothing is bound.
            stmt = conn.getUnwrappedConnection().createStatement();
            rset = stmt.executeQuery(queryStr);
            rset.next();
            return rset.getInt(1);
        } catch (Exception exn) {
        	throw new NetworkAccessException(exn);
        } finally {
            closeResultSet(rset);
            closeStatement(stmt);
        }
	}

	/**
	 * Counts distinct node IDs in the node table; the instance must be open.
	 */
	public int readNumNodes() throws NetworkAccessException {
		if ( !this.isOpen() )
    		throw new NetworkAccessException(
    				"Network is not open for access.");

        Statement pstmt = null;
        ResultSet rset = null;

        try {
           	Connection reqConn = conn.getUnwrappedConnection();
        	String nodeTableName
	           	= Util.enquoteTableName(
	        		  reqConn,this.metadata.getNodeTableName());

            String queryStr = "select count(distinct node_id) from " + nodeTableName;
            logger.debug(queryStr);
            pstmt = reqConn.createStatement();
            rset = pstmt.executeQuery(queryStr);
            rset.next();
            return rset.getInt(1);
        } catch (Exception exn) {
        	throw new NetworkAccessException(exn);
        } finally {
            closeResultSet(rset);
            closeStatement(pstmt);
        }
	}

	/**
	 * Columns are external_id then internal_id; writeIdMap inserts by position and relies on this
	 * order.
	 */
	public void createIdMappingTable(String idTableName) throws NetworkAccessException {
		Connection reqConn = null;
	   	PreparedStatement pstmt = null;
		try {
		   	reqConn = conn.getUnwrappedConnection();
       	   	idTableName = Util.enquoteTableName(reqConn, idTableName);

       	   	String idCreateStr = "create table " + idTableName + " (external_id number, internal_id number)";
       	   	pstmt = reqConn.prepareStatement(idCreateStr);
			pstmt.execute();
		} catch (SQLException e) {
			throw new NetworkAccessException(e);
		} finally {
			closeStatement(pstmt);
		}
	}

	/**
	 * Builds the index name from the unquoted table and column names, and quotes table and column
	 * separately for the statement.
	 */
	public void createIndex(String idTableName, String columnName) throws NetworkAccessException {
		Connection reqConn = null;
	   	PreparedStatement pstmt = null;
		try {
		   	reqConn = conn.getUnwrappedConnection();
       	   	String quotedTableName = Util.enquoteTableName(reqConn, idTableName);
       	   	String quotedColumnName = Util.enquoteColumnName(reqConn, columnName);

       	   	// the index name is built from the unquoted table and column names
       	   	String indexName = Util.enquoteColumnName(reqConn, idTableName + "_" + columnName.substring(0, 1) + "IDX");
       	   	// For example, table NODE_MAP and column external_id give NODE_MAP_eIDX, which is
       	   	// passed through Util.enquoteColumnName.
       	   	String indexStr = "create index " + indexName + " on " + quotedTableName + " (" + quotedColumnName + ")";
       	   	pstmt = reqConn.prepareStatement(indexStr);
			pstmt.execute();
		} catch (SQLException e) {
			throw new NetworkAccessException(e);
		} finally {
			closeStatement(pstmt);
		}

	}

	/**
	 * Creates one index per ID column, ending in _eIDX and _iIDX, serving lookups in both
	 * directions by the read*Ids methods.
	 */
	public void createIdMapIndex(String idTableName) throws NetworkAccessException {
		createIndex(idTableName, "external_id");
		createIndex(idTableName, "internal_id");
	}

	/**
	 * The table name comes from the metadata; an existing table of that name is dropped and
	 * rebuilt.
	 */
	public void writeNodeIdMap(InternalExternalIdMap nodeIdMap) throws NetworkAccessException {
		this.writeIdMap(nodeIdMap, metadata.getNodeIdMapTableName());
	}

	/**
	 * Same as writeNodeIdMap, using the link ID map table name from the metadata.
	 */
	public void writeLinkIdMap(InternalExternalIdMap linkIdMap) throws NetworkAccessException {
		this.writeIdMap(linkIdMap, metadata.getLinkIdMapTableName());
	}

	/**
	 * Drops and recreates the table, inserts every map entry in batches, then builds both indexes
	 * once the rows are in place.
	 */
	private void writeIdMap(InternalExternalIdMap idMap, String idMapTableName) throws NetworkAccessException {
		PreparedStatement pstmt = null;
		int count = 0;

		try {
			Connection reqConn = conn.getUnwrappedConnection();
			if ( DbUtility.tableExists(idMapTableName, reqConn)) {
				DbUtility.dropTable(idMapTableName, reqConn);
			}
			this.createIdMappingTable(idMapTableName);
            pstmt = reqConn.prepareStatement(
                "insert into " + Util.enquoteTableName(reqConn, idMapTableName) + " values (?, ?)");
            for ( Iterator<InternalExternalIdMap.Entry> jtr = idMap.entries(); jtr.hasNext(); ) {
            	InternalExternalIdMap.Entry entry = jtr.next();
				long idOrig = entry.getExternalId();
	            pstmt.setLong( 1, idOrig );
	            pstmt.setInt( 2, entry.getInternalId());
	            pstmt.addBatch();
	            count++;

	            //process batches of maximum batchSize size
	            if ( count == batchSize ) {
	                count = 0;
	                pstmt.executeBatch();
	            }
            }
            //execute last batch
            if ( count > 0 )
            	pstmt.executeBatch();
        } catch (SQLException ex) {
        	throw new NetworkAccessException(ex);
        } finally {
        	closeStatement(pstmt);
        }
        // Runs after the statement is closed and outside the try, so a failure here is reported by
        // createIndex itself.
        this.createIdMapIndex(idMapTableName);

	}


	/**
	 * Writes each node_id as a long, in query order, with no count in front, so a reader reads
	 * longs until the stream ends.
	 */
	public void dumpNodeTableToFile(String nodeFileName) throws NetworkAccessException {

		logger.info("Start dumping node table " + metadata.getNodeTableName() + " to file");
		PreparedStatement pstmt = null;
        ResultSet rset = null;
        ObjectOutputStream nos = null;
        long time = System.currentTimeMillis();

        try {
        	Connection reqConn = conn.getUnwrappedConnection();
        	String nodeTableName
	           	= Util.enquoteTableName(
	        		  reqConn,
	        		  metadata.getNodeTableName());
            StringBuilder sb = new StringBuilder("select node_id ");
            sb.append(" from ").append(nodeTableName);

            String queryStr = sb.toString();
            logger.debug("Node Query String: " + queryStr);

            File nodeFile = new File(nodeFileName);

            // ObjectOutputStream first writes its own stream header, so the file must be read back
            // with ObjectInputStream.
            nos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(nodeFile)));

            pstmt = reqConn.prepareStatement(queryStr);
            rset = pstmt.executeQuery();
            int col = 1;
            while (rset.next()) {
                col = 1;
                long nodeIdPos = rset.getLong(col++);
                nos.writeLong(nodeIdPos);
            }
            nos.flush();

            time = System.currentTimeMillis() - time;

            // The elapsed time is logged in whole seconds through integer division: 2500 ms logs
            // 2s.
            logger.info("Time to dump the nodes: " + time/1000 + "s");

        } catch (SQLException e) {
        	throw new NetworkAccessException(e);
        } catch (FileNotFoundException e) {
        	throw new NetworkAccessException(e);
        } catch (IOException e) {
        	throw new NetworkAccessException(e);
        } finally {
            closeResultSet(rset);
            closeStatement(pstmt);
            if ( nos != null )
            	try { nos.close(); } catch (Exception exn) {}
        }
	}

	public void dumpLinkTableToFile(String linkFileName, String[] linkCombinedCosts, String[] linkFileNames)
	throws NetworkAccessException {

		logger.info("Start dumping link table " + metadata.getLinkTableName() + " to file");

		PreparedStatement pstmt = null;
        ResultSet rset = null;
        ObjectOutputStream nos = null;
        ObjectOutputStream[] los = null;

        long time = System.currentTimeMillis();
        try {
        	Connection reqConn = conn.getUnwrappedConnection();
           	String linkTableName
	           	= Util.enquoteTableName(
	        		  reqConn,
	        		  metadata.getLinkTableName());

        	// BIDIRECTED, if the table has it, follows the three ID columns, as in readAllLinks.
        	boolean hasBidirectedColumn = DbUtility.columnExists(linkTableName, "BIDIRECTED", reqConn);
        	StringBuilder linkQuerySb = new StringBuilder("select link_id, start_node_id, end_node_id");
        	if ( hasBidirectedColumn ) {
        		linkQuerySb.append(", ").append("BIDIRECTED");
        	}
        	if ( linkCombinedCosts != null ) {
        		for ( int i = 0 ; i < linkCombinedCosts.length; i++ ) {
        			String costColumn = linkCombinedCosts[i];
	        		linkQuerySb.append(", ").append(enquoteColumnsInSqlExpression(reqConn, costColumn));
        		}
        	}
			linkQuerySb.append(" from ").append(linkTableName);

            String queryStr = linkQuerySb.toString();
            logger.debug("Link Query String: " + queryStr);

            File linkFile = new File(linkFileName);

            nos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(linkFile)));
            if ( linkCombinedCosts != null ) {
            	los = new ObjectOutputStream[linkCombinedCosts.length];
        		for ( int i = 0; i < los.length; i++ ) {
			        // linkFileNames needs at least one name per cost expression. The main file
			        // holds three longs per link (link ID, start node, end node). Cost file i holds
			        // one double per link, and links line up with the main file only by their order.
			        los[i] = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(linkFileNames[i])));
        		}
            }

            pstmt = reqConn.prepareStatement(linkQuerySb.toString());
            rset = pstmt.executeQuery();
            while (rset.next()) {
            	int col = 1;
                long linkIdPos = rset.getLong(col++);
                long fnodePos = rset.getLong(col++);
                long tnodePos = rset.getLong(col++);

                // BIDIRECTED comes before the cost columns in the select list, so it is read here;
                // without that column it defaults to N.
                String isBidirectedStr = hasBidirectedColumn ? rset.getString(col++) : "N";
                // A two-way link is followed by its twin, as readAllLinks adds it: the negated ID,
                // from end to start, at the same costs.
                boolean isBidirected =
                		this.metadata.getLinkDirection() == LinkDirection.UNDIRECTED ||
                		"Y".equalsIgnoreCase(isBidirectedStr);

                // For example, link 5 from node 1 to node 2 marked Y, with one cost of 3.5, writes
                // 5, 1, 2, -5, 2, 1 to the main file and 3.5 twice to the cost file.
                nos.writeLong(linkIdPos);
                nos.writeLong(fnodePos);
                nos.writeLong(tnodePos);
                if ( isBidirected ) {
                    nos.writeLong(-linkIdPos);
                    nos.writeLong(tnodePos);
                    nos.writeLong(fnodePos);
                }

                if ( los != null ) {
                    for ( int i = 0; i < los.length; i++ ) {
	                    // The cost columns follow the ID and BIDIRECTED columns.
	                    double linkCost = rset.getDouble(col++);
	                    los[i].writeDouble(linkCost);
	                    if ( isBidirected )
	                        los[i].writeDouble(linkCost);
	                }
                }
            }
            // Flushed inside the try so buffered data reaches the files before the finally block
            // closes the streams, where close failures are ignored.
            nos.flush();
            if ( los != null )
                for ( int i = 0; i < los.length; i++ ) {
                    los[i].flush();
            	}

            time = System.currentTimeMillis() - time;

            logger.info("Time to dump the links: " + time/1000 + "s");

        } catch (Exception e) {
        	throw new NetworkAccessException(e);
        } finally {
            closeResultSet(rset);
            closeStatement(pstmt);
            if ( nos != null )
            	try { nos.close(); } catch (Exception exn) {}
            if ( los != null )
                for ( int i = 0; i < los.length; i++ ) {
                	if ( los[i] != null )
                		try { los[i].close(); } catch (Exception exn) {}
            	}
        }
	}

	/**
	 * Uses NODE_ID as the ID column and the node geometry column from metadata.
	 */
	public void dumpNodeGeometriesToFile(String nodeFileName) throws NetworkAccessException {
		dumpGeometriesToFile(nodeFileName, metadata.getNodeTableName(), "NODE_ID", metadata.getNodeGeometryColumn());
	}

	/**
	 * Uses LINK_ID as the ID column and the link geometry column from metadata.
	 */
	public void dumpLinkGeometriesToFile(String linkFileName) throws NetworkAccessException {
		dumpGeometriesToFile(linkFileName, metadata.getLinkTableName(), "LINK_ID", metadata.getLinkGeometryColumn());
	}


	/**
	 * Writes a header of type, dimensions and SRID from the first non-null geometry, then one
	 * record per row: the ID, then either a point's ordinates with no count, or an ordinate count
	 * followed by the ordinates, or just 0 when the row has no geometry.
	 */
	public void dumpGeometriesToFile(String geomFileName, String tableName, String idColumnName, String geoColumnName)
	throws NetworkAccessException {

		logger.info("Start dumping geometries from " + tableName + " to file ");
		PreparedStatement pstmt = null;
        ResultSet rset = null;
        ObjectOutputStream dos = null;

        long time = System.currentTimeMillis();
        try {
        	File geomFile = new File(geomFileName);

        	dos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(geomFile)));
           	Connection reqConn = conn.getUnwrappedConnection();
           	tableName
	           	= Util.enquoteTableName(
	        		  reqConn,
	        		  tableName);
           	idColumnName = Util.enquoteColumnName(reqConn, idColumnName);
           	geoColumnName = Util.enquoteColumnName(reqConn, geoColumnName);

        	StringBuilder linkQuerySb = new StringBuilder("select ");
        	linkQuerySb.append(idColumnName).append(", ").append(geoColumnName);
			linkQuerySb.append(" from ").append(tableName);

            String queryStr = linkQuerySb.toString();
            logger.debug("Geometry Query String: " + queryStr);

            pstmt = reqConn.prepareStatement(linkQuerySb.toString());
            rset = pstmt.executeQuery();
            boolean firstGeom = true;
            // IDs without geometry seen before the first geometry; written after the header
            LongArrayList noGeometryIdList = new LongArrayList();
            while (rset.next()) {
            	int col = 1;
                long id = rset.getLong(col++);

            	JGeometry geom = null;
                Object geoObj = rset.getObject(col++);
            	if ( geoObj != null )
	                geom = JGeometry.loadJS(JDBCUtil.getOracleSTRUCT(geoObj));
                if ( geom != null ) {
                	// Held-back IDs are written only here, after the header, so if no row has a
                	// geometry the file holds neither a header nor records.
                	if ( firstGeom ) {
                		firstGeom = false;
                		dos.writeInt(geom.getType());
                		dos.writeInt(geom.getDimensions());
                		dos.writeInt(geom.getSRID());

                		for ( int i = 0; i < noGeometryIdList.size(); i++ ) {
                			dos.writeLong(noGeometryIdList.get(i));
                			dos.writeInt(0);
                		}
                	}
                    dos.writeLong( id );

                    // Point records carry no count, unlike other geometries, so a reader must tell
                    // them apart through the header's type.
                    if ( geom.isPoint() ) {
	                    double ordinates[] = geom.getPoint();
	                    for ( int i = 0; i < ordinates.length; i++ ) {
	                        dos.writeDouble(ordinates[i]);
	                    }
                    } else {
	                    double ordinates[] = geom.getOrdinatesArray();
	                    dos.writeInt(ordinates.length);
	                    for ( int i = 0; i < ordinates.length; i++ ) {
	                        dos.writeDouble(ordinates[i]);
	                    }
                    }
                } else {
                	if ( firstGeom )
                		noGeometryIdList.add(id);
                	else {
                		dos.writeLong( id );
	            		dos.writeInt( 0 );
                	}
                }
            }
            dos.flush();

            time = System.currentTimeMillis() - time;

            logger.info("Time to dump the geometries: " + time/1000 + "s");

        } catch (Exception exn) {
        	throw new NetworkAccessException(exn);
        } finally {
            closeResultSet(rset);
            closeStatement(pstmt);
            if ( dos != null )
            	try {  dos.close(); } catch (Exception exn1) {}
        }

	}

    /**
     * Maps internal link IDs to external ones through the link ID map table. The result holds one
     * entry per returned row in result order, so an ID with no row adds nothing and the order need
     * not follow the input.
     */
    public long[] readExternalLinkIds( int[] toInternalIdArray ) throws NetworkAccessException {
    	if ( !this.isOpen() )
    		throw new NetworkAccessException(
    				"Network is not open for access.");

        LongArrayList outList = new LongArrayList(toInternalIdArray.length);
        PreparedStatement pstmt = null;
        ResultSet rset = null;

        try {
            pstmt = QueryUtility.prepareIntIDListStatement(
                conn.getUnwrappedConnection(),
                metadata.getLinkIdMapTableName(),
                "",
                "external_id",
                "internal_id",
                toInternalIdArray,
                null,
                null);
            rset = pstmt.executeQuery();
            while (rset.next()) {
            	long originalID = rset.getLong(1);
                outList.add(originalID);
            }
        } catch (SQLException ex) {
        	throw new NetworkAccessException(ex);
        } finally {
            closeResultSet(rset);
            closeStatement(pstmt);
        }
        return outList.toArray();
    }

    /**
     * The reverse lookup, from external to internal link IDs, with the same result-order rule as
     * readExternalLinkIds.
     */
    public int[] readInternalLinkIds( long[] toOriginalLinkIdArray ) throws NetworkAccessException {
    	if ( !this.isOpen() )
    		throw new NetworkAccessException(
    				"Network is not open for access.");

        IntArrayList outList = new IntArrayList(toOriginalLinkIdArray.length);
        PreparedStatement pstmt = null;
        ResultSet rset = null;

        try {
            pstmt = QueryUtility.prepareIDListStatement(
                conn.getUnwrappedConnection(),
                metadata.getLinkIdMapTableName(),
                "",
                "internal_id",
                "external_id",
                toOriginalLinkIdArray,
                null,
                null);
            rset = pstmt.executeQuery();
            while (rset.next()) {
            	int originalID = rset.getInt(1);
                outList.add(originalID);
            }
        } catch (SQLException ex) {
        	throw new NetworkAccessException(ex);
        } finally {
            closeResultSet(rset);
            closeStatement(pstmt);
        }
        return outList.toArray();
    }

    /**
     * Maps internal node IDs to external ones through the node ID map table, one entry per
     * returned row.
     */
    public long[] readExternalNodeIds( int[] toInternalNodeIdArray ) throws NetworkAccessException {
    	if ( !this.isOpen() )
    		throw new NetworkAccessException(
    				"Network is not open for access.");

        LongArrayList outList = new LongArrayList(toInternalNodeIdArray.length);
        PreparedStatement pstmt = null;
        ResultSet rset = null;

        try {
            pstmt = QueryUtility.prepareIntIDListStatement(
                conn.getUnwrappedConnection(),
                metadata.getNodeIdMapTableName(),
                "",
                "external_id",
                "internal_id",
                toInternalNodeIdArray,
                null,
                null);
            rset = pstmt.executeQuery();
            while (rset.next()) {
            	long originalID = rset.getLong(1);
                outList.add(originalID);
            }
        } catch (SQLException ex) {
        	throw new NetworkAccessException(ex);
        } finally {
            closeResultSet(rset);
            closeStatement(pstmt);
        }
        return outList.toArray();
    }

    /**
     * The reverse lookup for nodes, from external to internal IDs, one entry per returned row in
     * result order.
     */
    public int[] readInternalNodeIds( long[] toOriginalNodeIdArray ) throws NetworkAccessException {
    	if ( !this.isOpen() )
    		throw new NetworkAccessException(
    				"Network is not open for access.");

        IntArrayList outList = new IntArrayList(toOriginalNodeIdArray.length);
        PreparedStatement pstmt = null;
        ResultSet rset = null;

        try {
            pstmt = QueryUtility.prepareIDListStatement(
                conn.getUnwrappedConnection(),
                metadata.getNodeIdMapTableName(),
                "",
                "internal_id",
                "external_id",
                toOriginalNodeIdArray,
                null,
                null);
            rset = pstmt.executeQuery();
            while (rset.next()) {
            	int originalID = rset.getInt(1);
                outList.add(originalID);
            }
        } catch (SQLException ex) {
        	throw new NetworkAccessException(ex);
        } finally {
            closeResultSet(rset);
            closeStatement(pstmt);
        }
        return outList.toArray();
    }

	/**
	 * Treats null as equal to an empty list; otherwise compares sizes, then elements by position:
	 * null and an empty list are equal, while [1, 2] and [2, 1] are not.
	 */
	private static boolean equalIntArray(IntArrayList array1, IntArrayList array2) {
		if ( array1 == null && array2 == null)
			return true;
		else if ( array1 == null && array2 != null)
			return array2.size() == 0;
		else if ( array1 != null && array2 == null)
			return array1.size() == 0;
		else if ( array1.size() != array2.size() )
			return false;
		else {
			for ( int i = 0; i < array1.size(); i++ ) {
				if ( array1.get(i) != array2.get(i) )
					return false;
			}
		}
		return true;
	}

    /**
     * Creates the level table if missing or empties it if present; failures there are only logged,
     * so the insert below is what reports an unusable table. Then writes one row per internal node
     * ID from 0 to the map size minus 1.
     */
    public void writeNodeLevels(String nodeLevelTableName, int[] nodeIdLevelArray, InternalExternalIdMap nodeIdMap)
    throws NetworkAccessException {

    	Connection reqConn = conn.getUnwrappedConnection();
    	boolean tableExists = false;
    	try {
			tableExists = DbUtility.tableExists(nodeLevelTableName, reqConn);
		} catch (SQLException e) {
			logger.warn(e);
		}
    	if ( !tableExists ) {
    	    try {
    	    	createNodeLevelTable(nodeLevelTableName);
    	    } catch (Exception exception) {
    	    	logger.warn(exception);
    	    }
    	} else {
    	    try {
    	    	truncateNodeLevelTable(nodeLevelTableName);
    	    } catch (Exception exception) {
    	    	logger.warn(exception);
    	    }
    	}

		// Batches of 1000 rows here, independent of batchSize.
		int batchNumber = 1000;
		int currentCount = 0;
		PreparedStatement pstmt = null;

		try {
			nodeLevelTableName = Util.enquoteTableName(reqConn, nodeLevelTableName);

			pstmt = reqConn.prepareStatement("insert into " + nodeLevelTableName + " (NODE_ID, NODE_LEVEL) values ( ?, ? )");
			int numNodes = nodeIdMap.size();
			for( int i = 0; i < numNodes; i++ ) {
			    currentCount ++;
			    int nodeLevelPos;
			    // Nodes past the end of nodeIdLevelArray get its length as their level: with 3
			    // levels given and 5 nodes, nodes 3 and 4 get level 3.
			    if ( i < nodeIdLevelArray.length ) {
			    	nodeLevelPos = nodeIdLevelArray[i];
			    } else {
			    	nodeLevelPos = nodeIdLevelArray.length;
			    }
				// bulk loading
                pstmt.setLong(1, nodeIdMap.getExternalId(i));
                pstmt.setInt(2, nodeLevelPos);
                pstmt.addBatch();

                //process every multiple of batchNumber nodes
                if (( (i+1) % batchNumber) == 0 ){
                    // process batchNumber records
                    pstmt.executeBatch();
                    // Reset so the final check sees only rows added since the last batch; 2500
                    // nodes, for example, leave 500 for the batch after the loop.
                    currentCount = 0;
                }
			}

            //execute last batch
            if ( currentCount > 0 )
                pstmt.executeBatch();
		} catch ( SQLException ex ) {
            throw new NetworkAccessException(ex);
        } finally {
            closeStatement(pstmt);
        }
	}

	/**
	 * Two NUMBER columns, NODE_ID and NODE_LEVEL, which the insert in writeNodeLevels names
	 * explicitly.
	 */
	private void createNodeLevelTable(String lodlTableName)
	throws NetworkAccessException {

		PreparedStatement pstmt = null;

		try {
			// creates new table storing the node ID and node level.
			Connection reqConn = conn.getUnwrappedConnection();
           	lodlTableName
		           = Util.enquoteTableName(
		        		  reqConn,
		        		  lodlTableName);
            String queryStr =
                "create table " + lodlTableName +
                " (NODE_ID NUMBER, " +
                "NODE_LEVEL NUMBER)";
			pstmt = reqConn.prepareStatement(queryStr);

            pstmt.execute();
          } catch (SQLException ex) {
        	throw new NetworkAccessException(ex);
          } finally {
              closeStatement(pstmt);
          }
	}

	/**
	 * TRUNCATE is DDL, so in Oracle it commits implicitly and cannot be rolled back.
	 */
	private void truncateNodeLevelTable(String lodlTableName)
	throws NetworkAccessException {

		PreparedStatement pstmt = null;
		try {
			Connection reqConn = conn.getUnwrappedConnection();
           	lodlTableName
		           = Util.enquoteTableName(
		        		  reqConn,
		        		  lodlTableName);
            StringBuilder queryStr =
                new StringBuilder("truncate table ").append(lodlTableName);
			pstmt = reqConn.prepareStatement(queryStr.toString());
            pstmt.execute();
          } catch (SQLException ex) {
        	throw new NetworkAccessException(ex);
          } finally {
              closeStatement(pstmt);
          }
	}

	/**
	 * Takes the next value of the MDSYS sequence, so each call returns a new ID; the value is
	 * consumed even if the buffer write that uses it later fails.
	 */
	public long getNextId() throws NetworkAccessException {
        PreparedStatement pstmt = null;
        ResultSet rset = null;

        try {
      	    String queryStr = "SELECT mdsys.sdo_ndm_id_seq.nextval FROM DUAL";
    	    pstmt = conn.getUnwrappedConnection().prepareStatement(queryStr);

            logger.debug("Query String: " + queryStr, "NetworkIOImpl", "getNextId");
            rset = pstmt.executeQuery();
            rset.next();
			return rset.getLong(1);
        } catch (Exception exn) {
    		throw new NetworkAccessException(exn);
        } finally {
            closeResultSet(rset);
            closeStatement(pstmt);
        }
	}

	/**
	 * Uses the network's own name to pick the buffer tables and allocates a new buffer ID.
	 */
	public long writeNetworkBuffer(NetworkBuffer networkBuffer) throws NetworkAccessException {
		String networkName = metadata.getName();
		return writeNetworkBuffer(networkBuffer, networkName);
	}

	/**
	 * Returns the ID used, which readNetworkBuffer and deleteNetworkBuffer need later.
	 */
	public long writeNetworkBuffer(NetworkBuffer networkBuffer, String networkName) throws NetworkAccessException {
		long bufferId = getNextId();
		writeNetworkBuffer(networkBuffer, bufferId, networkName);
		return bufferId;
	}

	public void writeNetworkBuffer(NetworkBuffer networkBuffer, long bufferId) throws NetworkAccessException {
		String networkName = metadata.getName();
		writeNetworkBuffer(networkBuffer, bufferId, networkName);
	}

	/**
	 * Any exception, including one already wrapped, is wrapped again in a NetworkAccessException.
	 */
	public void writeNetworkBuffer(NetworkBuffer networkBuffer, long bufferId, String networkName) throws NetworkAccessException {
        try {
			Connection reqConn = conn.getUnwrappedConnection();
			writeNetworkBuffer(networkBuffer, bufferId, networkName, reqConn);
        } catch (Exception ex) {
        	throw new NetworkAccessException(ex);
        }
	}

	/**
	 * Static so it can run on any connection. Buffer tables named after the network are created on
	 * first use, then rows go in this order: radius and direction, central nodes, central links,
	 * reached node costs, link intervals. Nothing is committed here.
	 */
	public static void writeNetworkBuffer(
			NetworkBuffer networkBuffer,
			long bufferId,
			String networkName,
			Connection reqConn
			) throws NetworkAccessException {
        try {
        	String nbRadiusTableName = DbUtility.getNetworkBufferRadiusTableName(networkName);
        	String nbCenNodeTableName= DbUtility.getNetworkBufferCenterNodeTableName(networkName);
        	String nbCenLinkTableName= DbUtility.getNetworkBufferCenterLinkTableName(networkName);
        	String nbNodeTableName= DbUtility.getNetworkBufferNodeTableName(networkName);
        	String nbLinkTableName= DbUtility.getNetworkBufferLinkTableName(networkName);
        	if ( !DbUtility.tableExists(nbRadiusTableName, reqConn) ) {
        		DbUtility.createNetworkBufferRadiusTable(nbRadiusTableName, reqConn);
        	}
        	if ( !DbUtility.tableExists(nbCenNodeTableName, reqConn) ) {
        		DbUtility.createNetworkBufferCentralNodeTable(nbCenNodeTableName, reqConn);
        	}
        	if ( !DbUtility.tableExists(nbCenLinkTableName, reqConn) ) {
        		DbUtility.createNetworkBufferCentralLinkTable(nbCenLinkTableName, reqConn);
        	}
        	if ( !DbUtility.tableExists(nbNodeTableName, reqConn) ) {
        		DbUtility.createNetworkBufferNodeTable(nbNodeTableName, reqConn);
        	}
        	if ( !DbUtility.tableExists(nbLinkTableName, reqConn) ) {
        		DbUtility.createNetworkBufferLinkTable(nbLinkTableName, reqConn);
        	}

			insertNetworkBufferRadius(
					bufferId,
					networkBuffer.getRadius(),
					networkBuffer.getDirection(),
					nbRadiusTableName,
					reqConn);

			// A central point is either a node or a position on a link, and each kind goes to its
			// own table.
			PointOnNet[] centralPoints = networkBuffer.getCentralPoints();
			ArrayList<PointOnNet> centralNodes = new ArrayList<PointOnNet>(centralPoints.length);
			ArrayList<PointOnNet> centralLinks = new ArrayList<PointOnNet>(centralPoints.length);

			for ( int i = 0; i < centralPoints.length; i++ ) {
				PointOnNet centralPoint = centralPoints[i];
				if ( centralPoint.isNode() ) {
					centralNodes.add(centralPoint);
				} else {
					centralLinks.add(centralPoint);
				}
			}
			if ( centralNodes.size() > 0 ) {
				long[] centralNodeIds = new long[centralNodes.size()];
				for ( int j = 0; j < centralNodes.size(); j++ ) {
					centralNodeIds[j] = centralNodes.get(j).getNodeId();
				}
				insertNetworkBufferCentralNodes(
						bufferId,
						centralNodeIds,
						nbCenNodeTableName,
						reqConn);
			}
			if ( centralLinks.size() > 0 ) {
				insertNetworkBufferCentralLinks(
						bufferId,
						centralLinks.toArray(new PointOnNet[0]),
						nbCenLinkTableName,
						reqConn);
			}
			// A null node list writes no node rows; link rows are still written.
			long[] nodeIds = networkBuffer.getNodeIds();
			if ( nodeIds != null ) {
				LongHashMap costMap = new LongHashMap(nodeIds.length);
				for ( int i = 0; i < nodeIds.length; i++ ) {
					costMap.put(nodeIds[i], networkBuffer.getNodeCost(nodeIds[i]));
				}
				insertNetworkBufferNodes(
						bufferId,
						costMap,
						nbNodeTableName,
						reqConn);
			}
			insertNetworkBufferLinks(
					bufferId,
					networkBuffer,
					nbLinkTableName,
					reqConn);
        } catch (Exception ex) {
        	throw new NetworkAccessException(ex);
        }
	}

	/**
	 * Prepared through prepareCall, which also serves a plain insert since CallableStatement
	 * extends PreparedStatement.
	 */
	private static void insertNetworkBufferRadius(
			long bufferId, double radius, Direction direction, String nbRadiusTableName, Connection reqConn)
	throws NetworkAccessException {

		CallableStatement stmt = null;

		try {
			nbRadiusTableName = Util.enquoteTableName(reqConn, nbRadiusTableName);

			String queryStr =
				new StringBuilder("insert into ")
				.append(nbRadiusTableName).append(" (BUFFER_ID, RADIUS, DIRECTION) ")
				.append(" values (?, ?, ?)")
				.toString();
			logger.debug("SQL String 1: " + queryStr + "[" + bufferId + ", " + radius + "]", "NetworkIOImpl", "insertNetworkBufferRadius");

			stmt = reqConn.prepareCall( queryStr );
			int col = 1;
			stmt.setLong(col++, bufferId);
			stmt.setDouble(col++, radius);
			// Direction is stored as one letter: B for BACKWARD and F for anything else;
			// readNetworkBufferRadius maps it back the same way.
			String directionS = "F";
			if ( direction == Direction.BACKWARD )
				directionS = "B";
			stmt.setString(col++, directionS);
			stmt.execute();
		} catch (Exception ex) {
			logger.error(ex);
        	throw new NetworkAccessException(ex);
        } finally {
            closeStatement(stmt);
        }
	}

	private static void insertNetworkBufferCentralNodes(
			long bufferId, long[] centralNodeIds, String nbCenNodeTableName, Connection reqConn)
	throws NetworkAccessException {

		PreparedStatement stmt = null;

		try {
			nbCenNodeTableName = Util.enquoteTableName(reqConn, nbCenNodeTableName);

			String queryStr =
				new StringBuilder("insert into ")
				.append(nbCenNodeTableName).append(" (BUFFER_ID, NODE_ID)")
				.append(" values (?, ?)")
				.toString();
			logger.debug("SQL String 1: " + queryStr, "NetworkIOImpl", "insertNetworkBufferCentralNodes");

			stmt = reqConn.prepareStatement( queryStr );
			int col = 1;
			for ( int i = 0; i < centralNodeIds.length; i++ ) {
				col = 1;
				stmt.setLong(col++, bufferId );
				stmt.setLong(col++, centralNodeIds[i] );
				stmt.addBatch();

    	        // Flushes every batchSize rows and runs a last batch only when rows remain: 25000
    	        // rows give batches at 10000, 20000 and a final 5000, while an empty array
    	        // executes nothing.
    	        if (( (i+1) % batchSize) == 0 )
    	        	stmt.executeBatch();
			}
			if ( (centralNodeIds.length % batchSize) != 0 )
				stmt.executeBatch();
		} catch (Exception ex) {
			logger.error(ex);
        	throw new NetworkAccessException(ex);
        } finally {
            closeStatement(stmt);
        }
	}


	/**
	 * One row per link point, holding its link ID and the percentage along the link, batched the
	 * same way as central nodes.
	 */
	private static void insertNetworkBufferCentralLinks(
			long bufferId, PointOnNet[] centralLinks, String nbCenLinkTableName, Connection reqConn)
	throws NetworkAccessException {

		PreparedStatement pstmt = null;
		int count = 0;

		try {
			nbCenLinkTableName = Util.enquoteTableName(reqConn, nbCenLinkTableName);

			String queryStr =
				new StringBuilder("insert into ")
				.append(nbCenLinkTableName).append(" (BUFFER_ID, LINK_ID, PERCENTAGE)")
				.append(" values (?, ?, ?)")
				.toString();
			pstmt = reqConn.prepareStatement( queryStr );
			int col = 1;
			for ( int i = 0; i < centralLinks.length; i++ ) {
				count ++;
				col = 1;
				PointOnNet centralLink = centralLinks[i];
				pstmt.setLong(col++, bufferId);
				pstmt.setLong(col++, centralLink.getLinkId());
				pstmt.setDouble(col++, centralLink.getPercentage());

				pstmt.addBatch();

    	        if (( (i+1) % batchSize) == 0 )
    	        	pstmt.executeBatch();
        	}
			if ( (centralLinks.length % batchSize) != 0 )
		        pstmt.executeBatch();
		} catch (Exception ex) {
			logger.error(ex);
        	throw new NetworkAccessException(ex);
		} finally {
            closeStatement(pstmt);
        }
	}

	/**
	 * The APPEND hint asks Oracle for a direct-path insert. Rows follow the map's key order, each
	 * with the double cost stored for that node.
	 */
	private static void insertNetworkBufferNodes(
		long bufferId, LongHashMap<Double> nodeCosts, String nbNodeTableName, Connection reqConn)
		throws NetworkAccessException {

		PreparedStatement pstmt = null;
		int count = 0;

		try { 	       nbNodeTableName = Util.enquoteTableName(reqConn, nbNodeTableName);

			String queryStr =
				new StringBuilder("insert /*+ APPEND */ into ")
				.append(nbNodeTableName)
				.append(" (BUFFER_ID, NODE_ID, COST)")
				.append(" values (?, ?, ?)")
				.toString();
			pstmt = reqConn.prepareStatement( queryStr );
			int col = 1;
			long[] keys = nodeCosts.keys();
			for ( int i = 0; i < keys.length; i++ ) {
				count ++;
				col = 1;
				long nodeId = keys[i];
				double cost = nodeCosts.get(nodeId).doubleValue();

				pstmt.setLong(col++, bufferId);
				pstmt.setLong(col++, nodeId);
				pstmt.setDouble(col++, cost);

				pstmt.addBatch();

    	        if (( (i+1) % batchSize) == 0 )
    	        	pstmt.executeBatch();
        	}
			if ( (keys.length % batchSize) != 0 )
		        pstmt.executeBatch();
		} catch (Exception ex) {
			logger.error(ex);
        	throw new NetworkAccessException(ex);
		} finally {
			closeStatement(pstmt);
        }
	}

	/**
	 * Prepares one insert statement and hands it to the overload below, which fills and batches
	 * it; the statement is closed here.
	 */
	private static void insertNetworkBufferLinks(
			long bufferId, NetworkBuffer networkBuffer, String nbLinkTableName, Connection reqConn)
	throws NetworkAccessException {
		PreparedStatement pstmt = null;

		try {
        	nbLinkTableName = Util.enquoteTableName(reqConn, nbLinkTableName);

			String queryStr =
				new StringBuilder("insert /*+ APPEND */ into ")
				.append(nbLinkTableName)
				.append(" (BUFFER_ID, LINK_ID, PREV_LINK_ID, START_PERCENTAGE, END_PERCENTAGE, START_COST, END_COST) ")
				.append(" values (?, ?, ?, ?, ?, ?, ?)")
				.toString();
			pstmt = reqConn.prepareStatement( queryStr );

			long[] initLinkIds = networkBuffer.getLinkIds();
			insertNetworkBufferLinks(
					bufferId,
					networkBuffer,
					initLinkIds,
					pstmt);
		} catch (Exception ex) {
			logger.error(ex);
        	throw new NetworkAccessException(ex);
		} finally {
			closeStatement(pstmt);
        }
	}

	/**
	 * batchCount counts interval rows across all links, not links, so a batch can mix rows of
	 * several links; links with no intervals add nothing.
	 */
	private static void insertNetworkBufferLinks(
			long bufferId, NetworkBuffer networkBuffer, long[] initLinkIds, PreparedStatement pstmt)
			throws SQLException {

		int batchCount = 0;
		for ( int i = 0; i < initLinkIds.length; i++ ) {
			long linkId = initLinkIds[i];
			NetworkBuffer.LinkInterval[] linkIntervals = networkBuffer.getLinkIntervals(linkId);
			if ( linkIntervals == null || linkIntervals.length <= 0 )
				continue;
			for ( int j = 0; j < linkIntervals.length; j++ ) {
				NetworkBuffer.FloatInterval interval = linkIntervals[j].getInterval();
				long prevLinkId = linkIntervals[j].getPrevLinkId();
	            // The cost pair is looked up per link, previous link and interval, so a link
	            // reached through two previous links gives two rows.
	            NetworkBuffer.DoubleInterval intervalCost = networkBuffer.getLinkIntervalCost(linkId, prevLinkId, interval);
				insertNetworkBufferLinkInterval(
						bufferId,
						linkId,
						prevLinkId,
						interval.getStart(),
						interval.getEnd(),
						intervalCost.getStart(),
						intervalCost.getEnd(),
						pstmt);
				batchCount++;
				if (batchCount % batchSize == 0)
					pstmt.executeBatch();
			}
		}
		if ( batchCount % batchSize != 0 ) {
			pstmt.executeBatch();
		}
	}

	/**
	 * Adds one row to the current batch without executing it; the caller decides when to run the
	 * batch.
	 */
	private static void insertNetworkBufferLinkInterval(
			long bufferId, long linkId, long prevLinkId, float startPercent, float endPercent,
			double startCost, double endCost, PreparedStatement stmt)
	throws SQLException {
		int col = 0;

		stmt.setLong(++col, bufferId);
		stmt.setLong(++col, linkId);
		// Long.MIN_VALUE marks a link without previous link
		if (prevLinkId == Long.MIN_VALUE) {
			stmt.setNull(++col, Types.NUMERIC);
		} else {
			stmt.setLong(++col, prevLinkId);
		}
		// Float percentages are widened to double for binding.
		stmt.setDouble(++col, startPercent);
		stmt.setDouble(++col, endPercent);
		stmt.setDouble(++col, startCost);
		stmt.setDouble(++col, endCost);
		stmt.addBatch();
	}

	/**
	 * Reads from the buffer tables named after this network.
	 */
	public NetworkBuffer readNetworkBuffer( long bufferId, Network network, InternalExternalIdMap nodeIdMap, InternalExternalIdMap linkIdMap, InternalExternalCostConverter costConverter )
	throws NetworkAccessException {
		String networkName = metadata.getName();
		return readNetworkBuffer(bufferId, networkName, network, nodeIdMap, linkIdMap, costConverter);
	}

	/**
	 * Rebuilds a buffer from its rows: radius and direction, central points turned into internal
	 * IDs and added to network, then link intervals. Throws when the buffer ID has no radius row.
	 */
	public NetworkBuffer readNetworkBuffer( long bufferId, String networkName, Network network, InternalExternalIdMap nodeIdMap, InternalExternalIdMap linkIdMap, InternalExternalCostConverter costConverter )
	throws NetworkAccessException {
		String nbRadiusTableName = DbUtility.getNetworkBufferRadiusTableName(networkName);
    	String nbCenNodeTableName= DbUtility.getNetworkBufferCenterNodeTableName(networkName);
    	String nbCenLinkTableName= DbUtility.getNetworkBufferCenterLinkTableName(networkName);
    	String nbNodeTableName= DbUtility.getNetworkBufferNodeTableName(networkName);
    	String nbLinkTableName= DbUtility.getNetworkBufferLinkTableName(networkName);
    	Connection reqConn = conn.getUnwrappedConnection();

		BufferDescription bufferDesc = readNetworkBufferRadius(bufferId, nbRadiusTableName, conn.getUnwrappedConnection());
		if ( bufferDesc == null )
			throw new NetworkAccessException("Network buffer " + bufferId + " does not exist");
		long[] centralNodeIds = readNetworkBufferCentralNodes(bufferId, nbCenNodeTableName, conn.getUnwrappedConnection());
		// Central nodes come first in the list, then central link points, and internalCenterPoints
		// keeps that order.
		ArrayList<PointOnNet> centralNodes = new ArrayList<PointOnNet>();
		if ( centralNodeIds != null )
			for ( int j = 0; j < centralNodeIds.length; j++ ) {
				centralNodes.add(new PointOnNet(centralNodeIds[j]));
			}

		PointOnNet[] centralLinks = readNetworkBufferCentralLinks(bufferId, nbCenLinkTableName, reqConn);
		if ( centralLinks != null ) {
			for ( int j = 0; j < centralLinks.length; j++ )
				centralNodes.add(centralLinks[j]);
		}
		oracle.spatial.network.ch.model.PointOnNet[] internalCenterPoints = new oracle.spatial.network.ch.model.PointOnNet[centralNodes.size()];
		for ( int j = 0; j < internalCenterPoints.length; j++ ) {
			PointOnNet center = centralNodes.get(j);
			// External IDs are mapped to internal ones through the maps; link points keep their
			// percentage.
			if ( center.isNode() )
				internalCenterPoints[j]
				   = new oracle.spatial.network.ch.model.PointOnNet(nodeIdMap.getInternalId(center.getNodeId()));
			else
				internalCenterPoints[j]
			       = new oracle.spatial.network.ch.model.PointOnNet(
			    		   linkIdMap.getInternalId(center.getLinkId()),
			    		   		center.getPercentage());
		}

		// AnalysisUtility turns the center points into the initial search nodes for the given
		// direction, working on the given network.
		SearchNodeInfo[] initialNodes
		    = AnalysisUtility.addPointsToOriginalNetwork(internalCenterPoints, network, bufferDesc.direction);
		// The stored radius is in external units, so it is converted like any other cost.
		NetworkBuffer networkBuffer = new NetworkBuffer(
			initialNodes,
			costConverter.externalToInternalCost(bufferDesc.radius),
			bufferDesc.direction,
			network,
			nodeIdMap,
			linkIdMap,
			costConverter);

			readNetworkBufferNodes(bufferId, nbNodeTableName, reqConn);

			// Must run after the NetworkBuffer exists, because it adds nodes and link intervals to
			// it.
			readNetworkBufferLinks(bufferId, bufferDesc.direction, nbLinkTableName, networkBuffer, reqConn, network, linkIdMap, costConverter);
			return networkBuffer;
	}

	/**
	 * Returns null when no radius row has this buffer ID; any direction letter other than B reads
	 * as FORWARD.
	 */
	private BufferDescription readNetworkBufferRadius(long bufferId, String nbRadiusTableName, Connection reqConn) throws NetworkAccessException {
		PreparedStatement stmt = null;
		StringBuilder queryStr = null;
		ResultSet rset = null;
		BufferDescription bufferDesc = null;
		try {
			nbRadiusTableName = Util.enquoteTableName(reqConn, nbRadiusTableName);

			queryStr = new StringBuilder("select radius, direction from ");
			queryStr.append(nbRadiusTableName).append(" where BUFFER_ID = ?");

			stmt = reqConn.prepareStatement(queryStr.toString());
			int col = 1;
			stmt.setLong(col++, bufferId);
			rset = stmt.executeQuery();

			if ( rset.next() ) {
				col = 1;
				double radius = rset.getDouble(col++);
				String directionS = rset.getString(col++);
				Direction direction = Direction.FORWARD;
				if ( "B".equalsIgnoreCase(directionS) )
					direction = Direction.BACKWARD;
				bufferDesc = new BufferDescription(radius, direction);
			}
		} catch (Exception ex) {
			logger.error(ex);
        	throw new NetworkAccessException(ex);
        } finally {
            closeResultSet(rset);
            closeStatement(stmt);
        }
		return bufferDesc;
	}

	/**
	 * Returns null, not an empty array, when the buffer has no central nodes; readNetworkBuffer
	 * checks for that.
	 */
	private static long[] readNetworkBufferCentralNodes(long bufferId, String nbCenNodeTableName, Connection reqConn) throws NetworkAccessException {
		PreparedStatement stmt = null;
		StringBuilder queryStr = null;
		ResultSet rset = null;
		long[] centerNodeIds = null;
		try {
			nbCenNodeTableName = Util.enquoteTableName(reqConn, nbCenNodeTableName);

			queryStr = new StringBuilder("select NODE_ID from ");
			queryStr.append(nbCenNodeTableName).append(" where BUFFER_ID = ?");

			stmt = reqConn.prepareStatement(queryStr.toString());
			int col = 1;
			stmt.setLong(col++, bufferId);
			rset = stmt.executeQuery();

			ArrayList<Long> centerNodeIdList = new ArrayList<Long>();
			while ( rset.next() ) {
				centerNodeIdList.add(rset.getLong(1));
			}
			int size = centerNodeIdList.size();
			if ( size > 0 ) {
				centerNodeIds = new long[size];
				for (int j = 0; j < size; j++) {
					centerNodeIds[j] = centerNodeIdList.get(j).longValue();
				}
			}
		} catch (Exception ex) {
			logger.error(ex);
        	throw new NetworkAccessException(ex);
        } finally {
            closeResultSet(rset);
            closeStatement(stmt);
        }
		return centerNodeIds;
	}

	/**
	 * Returns null when the buffer has no central link points; each row becomes a PointOnNet from
	 * link ID and percentage.
	 */
	private static PointOnNet[] readNetworkBufferCentralLinks(long bufferId, String nbCenLinkTableName, Connection reqConn) throws NetworkAccessException {
		PreparedStatement stmt = null;
		StringBuilder queryStr = null;
		ResultSet rset = null;
		PointOnNet[] centralLinks = null;
		try {
			nbCenLinkTableName = Util.enquoteTableName(reqConn, nbCenLinkTableName);

			queryStr = new StringBuilder("select LINK_ID, PERCENTAGE from ");
			queryStr.append(nbCenLinkTableName).append(" where BUFFER_ID = ?");

			stmt = reqConn.prepareStatement(queryStr.toString());
			int col = 1;
			stmt.setLong(col++, bufferId);
			rset = stmt.executeQuery();

			ArrayList<PointOnNet> centerLinkList = new ArrayList<PointOnNet>();
			while ( rset.next() ) {
				col = 1;
				centerLinkList.add(new PointOnNet(
						rset.getLong(col++),
						rset.getFloat(col++)));
			}
			int size = centerLinkList.size();
			if ( size > 0 ) {
				centralLinks = new PointOnNet[size];
				for (int j = 0; j < size; j++) {
					centralLinks[j] = centerLinkList.get(j);
				}
			}
		} catch (Exception ex) {
			logger.error(ex);
        	throw new NetworkAccessException(ex);
        } finally {
            closeResultSet(rset);
            closeStatement(stmt);
        }
		return centralLinks;
	}

	/**
	 * Maps each stored node ID to its cost for the buffer; the map is empty when there are no
	 * rows.
	 */
	private static LongHashMap<Double> readNetworkBufferNodes(
			long bufferId, String nbNodeTableName, Connection reqConn) throws NetworkAccessException {
		PreparedStatement stmt = null;
		StringBuilder queryStr = null;
		ResultSet rset = null;
		LongHashMap<Double> costMap = new LongHashMap<>();
		try {
			nbNodeTableName = Util.enquoteTableName(reqConn, nbNodeTableName);

			queryStr = new StringBuilder("select NODE_ID, COST from ");
			queryStr.append(nbNodeTableName).append(" where BUFFER_ID = ?");

			stmt = reqConn.prepareStatement(queryStr.toString());
			int col = 1;
			stmt.setLong(col++, bufferId);
			rset = stmt.executeQuery();

			while ( rset.next() ) {
				col = 1;
				costMap.put(rset.getLong(col++),
							rset.getDouble(col++));
			}
		} catch (Exception ex) {
			logger.error(ex);
        	throw new NetworkAccessException(ex);
        } finally {
            closeResultSet(rset);
            closeStatement(stmt);
        }
		return costMap;
	}

	/**
	 * For each stored interval row: a NULL PREV_LINK_ID comes back as Long.MIN_VALUE, IDs and
	 * start cost are converted to internal values, the interval's entry node may be added, and the
	 * interval is added as a full link or a partial interval.
	 */
	private void readNetworkBufferLinks(long bufferId,
			Direction direction,
			String nbLinkTableName,
			NetworkBuffer networkBuffer,
			Connection reqConn,
			Network network,
			InternalExternalIdMap linkIdMap,
			InternalExternalCostConverter costConverter)
			throws NetworkAccessException {

		PreparedStatement stmt = null;
		StringBuilder queryStr = null;
		ResultSet rset = null;
		try {
			nbLinkTableName = Util.enquoteTableName(reqConn, nbLinkTableName);

			queryStr = new StringBuilder("select LINK_ID, PREV_LINK_ID, START_PERCENTAGE, END_PERCENTAGE,  START_COST, END_COST from ");
			queryStr.append(nbLinkTableName).append(" where BUFFER_ID = ?");
			stmt = reqConn.prepareStatement(queryStr.toString());
			int col = 0;
			stmt.setLong(++col, bufferId);
			rset = stmt.executeQuery();
			while (rset.next()) {
				col = 0;
				long linkId = rset.getLong(++col);
				long prevLinkId = rset.getLong(++col);
				// wasNull must follow the getLong it refers to; it restores the Long.MIN_VALUE
				// marker that insertNetworkBufferLinkInterval wrote as NULL.
				if (rset.wasNull())
					prevLinkId = Long.MIN_VALUE;
				float startPercent = rset.getFloat(++col);
				float endPercent = rset.getFloat(++col);
				double startCost = rset.getDouble(++col);
				double endCost = rset.getDouble(++col);

	            int internalLinkId = linkIdMap.getInternalId(linkId);
	            int internalPrevLinkId
	            		= linkIdMap.getInternalId(prevLinkId);
	            int centerStartCost = costConverter.externalToInternalCost(startCost);

	            // A fresh iterator positioned on the link gives its start and end nodes; if next()
	            // finds no link, no node is added but the interval still is.
	            LinkIterator iter = network.newLinkIterator();
	            iter.setLinkId(internalLinkId);
	            // The checks below treat Integer.MIN_VALUE from getInternalNodeCost as no cost
	            // recorded yet for that node and previous link, and skip a start cost equal to it.
	            int NO_LINK_ID = Integer.MIN_VALUE;
	            if (iter.next()) {
	                // Forward buffers enter a link at its start, percentage 0, and backward
	                // buffers at its end, percentage 1; the entry node is added once per previous
	                // link with the interval's start cost, so a forward row for link 7 from 0 to
	                // 0.4 adds link 7's start node.
	                if (direction != Direction.BACKWARD) {
	                    int node = iter.getStartNodeId();
	                    if (startPercent == 0
	                            && networkBuffer.getInternalNodeCost(node, internalPrevLinkId)
	                                    == NO_LINK_ID
	                            && centerStartCost != NO_LINK_ID) {
	    					networkBuffer.addInternalNode(node,
	    		            		internalPrevLinkId,
	    			    			centerStartCost);
	                    }
	                } else {
	                    int node = iter.getEndNodeId();
	                    if (startPercent == 1
	                            && networkBuffer.getInternalNodeCost(node, internalPrevLinkId)
	                                     == NO_LINK_ID
	                            && centerStartCost != NO_LINK_ID) {
	    					networkBuffer.addInternalNode(node,
	    		            		internalPrevLinkId,
	    			    			centerStartCost);
	                    }
	                }
	            }
				// Intervals spanning 0 to 1 in either direction are stored as whole links;
				// anything else, such as 0 to 0.4, becomes a partial interval.
				if ( (startPercent == 0 && endPercent == 1) ||
					 (startPercent == 1 && endPercent == 0) ) {
	                networkBuffer.addInternalFullLink(internalLinkId, internalPrevLinkId);
				} else {
	    			networkBuffer.addInternalPartialLinkInterval(
	    				internalLinkId,
	    				new oracle.spatial.network.ch.analysis.NetworkBuffer.InternalLinkInterval(
	    					internalPrevLinkId,
	    					new oracle.spatial.network.ch.analysis.NetworkBuffer.FloatInterval(
	    							startPercent, endPercent)));
				}
			}
		} catch (Exception ex) {
			logger.error(ex);
        	throw new NetworkAccessException(ex);
        } finally {
            closeResultSet(rset);
            closeStatement(stmt);
        }
	}

	/**
	 * Deletes the buffer's rows from this network's buffer tables, using the metadata's network
	 * name.
	 */
	public void deleteNetworkBuffer(long bufferId) throws NetworkAccessException {
		String networkName = metadata.getName();
		deleteNetworkBuffer(bufferId, networkName);
	}

	/**
	 * DbUtility does the removal on the shared connection; nothing is committed here and an
	 * SQLException is wrapped.
	 */
	public void deleteNetworkBuffer(long bufferId, String networkName) throws NetworkAccessException {

		try {
			DbUtility.deleteNetworkBuffer(bufferId, networkName, conn.getUnwrappedConnection());
		} catch (SQLException e) {
			throw new NetworkAccessException(e);
		}
	}

	/**
	 * Delegates to DbUtility on the shared connection; an SQLException is wrapped.
	 */
	public void dropNetworkBufferTables(String networkName) throws NetworkAccessException {
		try {
			DbUtility.dropNetworkBufferTables(networkName, conn.getUnwrappedConnection());
		} catch (SQLException e) {
			throw new NetworkAccessException(e);
		}

	}


	/**
	 * Asks DbUtility on the shared connection; an SQLException is wrapped rather than read as
	 * false.
	 */
	public boolean networkBufferIndexesExist(String networkName) throws NetworkAccessException {

		try {
			return DbUtility.networkBufferIndexesExist(networkName, conn.getUnwrappedConnection());
		} catch (SQLException e) {
			throw new NetworkAccessException(e);
		}
	}

	/**
	 * Delegates to DbUtility on the shared connection; index creation is DDL, which commits
	 * implicitly in Oracle.
	 */
	public void createNetworkBufferIndexes(String networkName) throws NetworkAccessException {
		try {
			DbUtility.createNetworkBufferIndexes(networkName, conn.getUnwrappedConnection());
		} catch (SQLException e) {
			throw new NetworkAccessException(e);
		}
	}

	public void dropNetworkBufferIndexes(String networkName) throws NetworkAccessException {
		try {
			DbUtility.dropNetworkBufferIndexes(networkName, conn.getUnwrappedConnection());
		} catch (SQLException e) {
			throw new NetworkAccessException(e);
		}
	}

	public boolean networkBufferConstraintExist(String networkName) throws NetworkAccessException {
		try {
			return DbUtility.networkBufferConstraintsExist(networkName, conn.getUnwrappedConnection());
		} catch (SQLException e) {
			throw new NetworkAccessException(e);
		}
	}

	public void dropNetworkBufferConstraints(String networkName) throws NetworkAccessException {
		try {
			DbUtility.dropNetworkBufferConstraints(networkName, conn.getUnwrappedConnection());
		} catch (SQLException e) {
			throw new NetworkAccessException(e);
		}
	}


	/**
     * Returns the current auto-commit flag status.
     *
     * @param conn the JDBC connection
     *
     * @return the current auto-commit flag status
     */
    protected static boolean getAutoCommit(Connection conn) {
        // Returns false when the connection is null or the call fails; the failure is only logged.
        boolean autoCommit = false;

        if (conn != null) {
            try {
                autoCommit = conn.getAutoCommit();
            } catch (Exception exn) {
            	logger.error(exn.getMessage());
            }
        }
        return (autoCommit);
    }

    /**
     * Sets the auto-commit status of the specified connection
     *
     * @param conn the JDBC connection
     * @param autoCommit the new auto-commit flag status
     */
    protected static void setAutoCommit(Connection conn, boolean autoCommit) {
        // Ignores a null connection; a failure is only logged, so the previous setting may remain.
        if (conn != null) {
            try {
                conn.setAutoCommit(autoCommit);
            } catch (Exception exn) {
            	logger.error(exn.getMessage());
            }
        }
    }

	/**
	 * closes the iterable instance if possible
	 * @param iterable the iterable instance
	 */
	protected void checkCloseIterable(Iterable iterable) {
		// Closes the iterable only when it is Closeable; an IOException from close is ignored.
		if ( iterable instanceof Closeable )
			try {
				((Closeable)iterable).close();
			} catch (IOException e) {

			}
	  }

	/**
	 * Radius, in external cost units, and direction read from the radius table for one buffer.
	 */
	private static class BufferDescription {
		private double radius;
		private Direction direction;
		private BufferDescription(double radius, Direction direction) {
			this.radius = radius;
			this.direction = direction;
		}
	}

}
