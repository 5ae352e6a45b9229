/*
 * Finds the IDs of nodes or links whose geometries are covered by given concave hulls. For each
 * hull it calls JGeometryUtility.getCoveredIds against the node or link table and geometry column
 * named in the network metadata, then merges the IDs into one set. An ID covered by several hulls
 * therefore appears once. Any exception, including a null hull array, is wrapped in
 * NetworkAccessException.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.ch.io.NdmDao;
import oracle.spatial.network.ch.model.NdmMetadata;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.LongHashSet;
import oracle.spatial.network.lod.util.JGeometryUtility;

/**
 * An implementation of <code>CoverageFinder</code> that looks up the
 * covered node and link IDs in the database.
 * 
 */
public class DbCoverageFinder implements CoverageFinder
{
  private NdmMetadata metadata;
  private DbDataSource dataSource;
  
  public DbCoverageFinder(NdmMetadata metadata, DbDataSource dataSource)
  throws NetworkAccessException
  {
	this.metadata = metadata;
	this.dataSource = dataSource;
  }
  
  /**
   * Reuses metadata the DAO already holds. Otherwise it opens the DAO, reads the metadata and
   * closes it again in finally, even when the read fails.
   */
  public DbCoverageFinder(NdmDao dao)
  throws NetworkAccessException
  {
	this.metadata = dao.getMetadata();
	
	if(this.metadata == null)
	{
	  try
	  {
	    dao.open();
	  
	    this.metadata = dao.readMetadata();
	  }
	  finally
	  {
		dao.close();
	  }
	}
	
	this.dataSource = dao.getDataSource();
  }

  @Override
  public LongHashSet getCoveredLinks(JGeometry[] concaveHulls)
  throws NetworkAccessException
  {
	LongHashSet result = new LongHashSet();
	  
	try
	{
	  // An empty hull array returns an empty set without touching the database.
	  for(int i = 0; i < concaveHulls.length; i++)
	  {
	    long[] ids = JGeometryUtility.getCoveredIds(
		               concaveHulls[i],
		               dataSource,
		               metadata.getLinkTableName(), 
		               "link_id",
			           metadata.getLinkGeometryColumn());
	  
	    for(int j = 0; j < ids.length; j++)
	    {
	      result.add(ids[j]);
	    }
	  }
	  
	  return result;
	}
	catch(Exception e)
	{
      throw new NetworkAccessException(e);
	}
  }

  @Override
  public LongHashSet getCoveredNodes(JGeometry[] concaveHulls)
		throws NetworkAccessException 
  {
	LongHashSet result = new LongHashSet();
	  
	try 
	{
	  for(int i = 0; i < concaveHulls.length; i++) 
	  {
	    long[] ids = JGeometryUtility.getCoveredIds(concaveHulls[i],
	                    dataSource,
	  	                metadata.getNodeTableName(), 
	  	                "node_id",
	        	        metadata.getNodeGeometryColumn());
	  
	      for(int j = 0; j < ids.length; j++) 
	      {
	        result.add(ids[j]);
	      }
      }
	  
	  return result;
	} 
	catch(Exception e) 
	{
      throw new NetworkAccessException(e);
	}
  }
}
