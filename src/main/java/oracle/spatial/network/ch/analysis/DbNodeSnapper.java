/*
 * Snaps point geometries to the nearest row of a table named node with SDO_NN and sdo_num_res=1,
 * over a connection taken from the DbDataSource. Each query method converts geometries with
 * JGeometry.storeJS, runs the query and wraps any failure in NetworkAccessException. In finally it
 * closes the result set and statement, and closes the connection only when the data source does
 * not cache connections. The static close helpers swallow their own exceptions, so cleanup never
 * replaces the error already being thrown.
 */
package oracle.spatial.network.ch.analysis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.LongHashSet;
import oracle.spatial.network.util.LongArrayList;
import oracle.spatial.util.Logger;

/**
 * A node snapper that snaps points to nearest nodes in a database
 * using the <code>SDO_NN</code> operator.
 *
 */
public class DbNodeSnapper implements NodeSnapper
{
  private static final Logger logger = 
    Logger.getLogger(DbNodeSnapper.class.getName());

  private static double geometryTolerance = 0.05;

  DbDataSource ds;
 
  /**
   * Connections are fetched per call, not held by the instance.
   */
  public DbNodeSnapper(DbDataSource ds)
  {
    this.ds = ds;
  }
  
  /**
   * Returns the nearest node of the given point.
   * 
   * @param point The point geometry.
   * 
   * @return The nearest node ID, or <code>Long.MIN_VALUE</code> if none 
   *         is found.
   * 
   * @throws NetworkAccessException
   */
  public long nearestNode(JGeometry point) 
  throws NetworkAccessException
  {
    DbConnection dbc = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try 
    {
      dbc = ds.getConnection();
      Connection conn = dbc.getUnwrappedConnection();

      pstmt = conn.prepareStatement(
        "select node_id from node n where " +
        "sdo_nn(n.geometry, ?, 'sdo_num_res=1') = 'TRUE'");
		
      pstmt.setObject(1, JGeometry.storeJS(point, conn));
      
      rs = pstmt.executeQuery();
        
      // Long.MIN_VALUE is returned when the query yields no row, and only the first row is read.
      long ret = Long.MIN_VALUE;
        
      if (rs.next()) 
      {
        ret = rs.getLong(1);
      }

      return ret;
    } 
    catch (Exception e) 
    {
      throw new NetworkAccessException(e); 
    } 
    finally 
    {
      closeResultSet(rs);
      closeStatement(pstmt);

      if (!ds.isConnectionCached()) 
      {
        closeConnection(dbc);
      }
    }    
  }
  
  /**
   * Runs one query per point, reusing a single prepared statement. Because IDs go into a set,
   * points that share a nearest node give one ID, so the result can be shorter than the input and
   * cannot be matched to points by position. For example, 360 ray end points that snap to 200
   * distinct nodes give 200 IDs. A point with no match adds nothing.
   */
  @Override
  public long[] nearestNodes(JGeometry[] points) 
  throws NetworkAccessException
  {
	DbConnection dbc = null;
	PreparedStatement pstmt = null;
	ResultSet rs = null;
	
	try
	{
	  dbc = ds.getConnection();
      Connection conn = dbc.getUnwrappedConnection();

      StringBuilder sb = new StringBuilder()
        .append("select node_id from node n ")
        .append(" where sdo_nn(n.geometry, ?, ")
        .append("'sdo_num_res=1') = 'TRUE'");
		
      pstmt = conn.prepareStatement(sb.toString());
      
      LongHashSet nodeIds = new LongHashSet();
      
      for(int i = 0; i < points.length; i++)
      {
        pstmt.setObject(1, JGeometry.storeJS(points[i], conn));
      
        rs = pstmt.executeQuery();
        
        if(rs.next()) 
        {
          nodeIds.add(rs.getLong(1));
        }
      }
      
      logger.debug("Number of nearest nodes: " + nodeIds.size());
      
      return nodeIds.toArray();      
	}
	catch(Exception e)
	{
      throw new NetworkAccessException(e); 
	}
	finally
	{
      closeResultSet(rs);
      closeStatement(pstmt);
      
      if(!ds.isConnectionCached())
      {
        closeConnection(dbc);
      }
	}
  }
  
  /**
   * Sends every point in one query as a geometry array and collects the rows into a list.
   * Duplicate node IDs are therefore kept, and order follows the database's row order.
   */
  public long[] nearestNodesBAD(JGeometry[] allFromPoints) 
  throws NetworkAccessException
  {
	DbConnection dbc = null;
	PreparedStatement pstmt = null;
	ResultSet rs = null;
	
	try
	{
	  dbc = ds.getConnection();      

	  pstmt = prepareGeomArrayQueryStatement(dbc.getUnwrappedConnection(), 
                                             allFromPoints);
		
      rs = pstmt.executeQuery();
      
      LongArrayList ids = new LongArrayList(allFromPoints.length);
      
      while(rs.next()) 
      {
        long id = rs.getLong(1);
        
        ids.add(id);
      }
      
      return ids.toArray();
	}
	catch(Exception e)
	{
      throw new NetworkAccessException(e); 
	}
	finally
	{
      closeResultSet(rs);
      closeStatement(pstmt);

      if (!ds.isConnectionCached()) 
      {
        closeConnection(dbc);
      }
	}
  }
  
  /**
   * Binds every geometry as a single SDO_GEOMETRY_ARRAY parameter, so conn must be an
   * OracleConnection. Any failure while building the statement is logged and thrown as an SQLException.
   */
  public static PreparedStatement prepareGeomArrayQueryStatement(Connection conn, 
		                                                         JGeometry[] geoms) 
  throws SQLException
  {
    // table(?) unnests the bound array into rows, and each row is joined with its single nearest
    // node.
    String qstr = 
      "SELECT node_id FROM node n, (select column_value as geometry from table(?)) a WHERE " +
      "sdo_nn(n.geometry, a.geometry, 'sdo_num_res=1') = 'TRUE'"; 
   
	logger.debug("Query String: " + qstr, 
      "QueryUtility",
      "prepareGeomArrayQueryStatement");
	
    if(logger.getLevel() == 0)
    {
    } 
    
    PreparedStatement ret = null;
    
    try
    {
      Object[] objGeoms = new Object[geoms.length];
    
      for(int i = 0; i < geoms.length; i++) 
      { 
        objGeoms[i] = JGeometry.storeJS(geoms[i], conn);
      }
    
      ret = conn.prepareStatement(qstr);
    
      OracleConnection oconn = (OracleConnection)conn;
    
      ret.setArray(1, oconn.createOracleArray("SDO_GEOMETRY_ARRAY", objGeoms));
    }
    catch(Exception e)
    {
      logger.error(e);
      // Closing the statement before rethrowing means the caller never receives a partly bound
      // statement.
      closeStatement(ret);
      throw (e instanceof SQLException) ? (SQLException)e : new SQLException(e);
    }
    
    return ret;
  }
  
  protected static void closeResultSet(ResultSet rs) 
  {
    if (rs != null) 
    {
      try 
      {
        rs.close();
      } 
      catch (Exception e) 
      {

      }
    }
  }

  /**
   * The owning statement is fetched before the result set is closed, because JDBC may refuse
   * getStatement on a closed result set. If the lookup fails, stmt stays null and closeStatement
   * does nothing.
   */
  protected static void closeResultSet(ResultSet rs, boolean closeStmnt) 
  {
    Statement stmt = null;

    if (closeStmnt) 
    {
      try 
      {
        stmt = rs.getStatement();
      } 
      catch (SQLException e) 
      {

      }
    }

    closeResultSet(rs);

    if (closeStmnt) 
    {
      closeStatement(stmt);
    }
  }
  
  protected static void closeStatement(Statement stmt) 
  {
    if (stmt != null) 
    {
      try 
      {
        stmt.close();
      } 
      catch (Exception e) 
      {

      }
    }
  }
  
  /**
   * Tolerates null and ignores close failures, so it can be called from finally blocks.
   */
  protected static void closeConnection(DbConnection dbc) 
  {
    if (dbc != null) 
    {
      try 
      {
        dbc.close();
      } 
      catch (Exception e) 
      {

      }
    }
  }

}
