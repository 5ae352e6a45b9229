/*
 * Builds a concave hull polygon around a set of node points. Null input or fewer than three points
 * gives null. Otherwise the points are packed into one multi-point geometry, thinned by sampling
 * around the origin when they exceed the cap, and passed with a fixed tolerance and the data
 * source to JGeometryUtility.concaveHull. An LODNetworkException on that path is rethrown as
 * NetworkAnalysisException.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.util.JGeometryUtility;
import oracle.spatial.util.Logger;

/**
 * An implementation of <code>ConcaveHullGenerator</code> that computes
 * concave hulls using a database data source.
 * 
 */
public class DbConcaveHullGenerator implements ConcaveHullGenerator
{
  private static final Logger logger = 
    Logger.getLogger(DbConcaveHullGenerator.class.getName());

  /**
   * Point count above which sampling thins the input when no other cap is given.
   */
  public static final int DEFAULT_SAMPLE_SIZE = 100000;

  private static double geometryTolerance = 0.05;

  DbDataSource ds;
  
  /**
   * The first constructor switches sampling on or off with the default cap; the second always
   * samples, with the given cap.
   */
  private boolean sample = true;
  
  private int numSamples = DEFAULT_SAMPLE_SIZE;
  
  public DbConcaveHullGenerator(DbDataSource ds, boolean sample)
  {
    this.ds = ds;
    this.sample = sample;
  }
  
  public DbConcaveHullGenerator(DbDataSource ds, int numSamples)
  {
    this.ds = ds;
    this.sample = true;
    this.numSamples = numSamples; 
  }

  @Override
  public JGeometry concaveHull(JGeometry[] coveredNodes, 
                               JGeometry origin, 
                               boolean lenientClosedPolygon) 
  throws NetworkAnalysisException
  {
    try 
    {
      if (coveredNodes == null) 
      {
        return null;
      }

      // Fewer than three points cannot enclose an area.
      if (coveredNodes.length < 3) 
      {
        return null;
      }

      JGeometry nodeGeom = pointsToMultiPointGeometry(coveredNodes, origin);

      // only multi-point geometries (type 5) are used
      if (nodeGeom == null || nodeGeom.getType() != 5) 
      {
        return null;
      }
      
      return JGeometryUtility.concaveHull(nodeGeom, 
                                          geometryTolerance, 
                                          lenientClosedPolygon, 
                                          ds);
    } 
    catch (LODNetworkException e) 
    {
      throw new NetworkAnalysisException(e);
    }
  }
  
  private JGeometry pointsToMultiPointGeometry(JGeometry[] points, 
                                               JGeometry sourcePoint) 
  throws LODNetworkException 
  {
	if(points == null)
	{
	  return null;
	}
	
	if(points.length < 1)
	{
	  return null;
	}
	
    // SRID and dimension come from the first point and are applied to the whole multi-point.
    int srid = points[0].getSRID();
    int dimensions = points[0].getDimensions();

    double[][] spec = new double[points.length][];

    for (int i = 0; i < points.length; i++) 
    {
      spec[i] = points[i].getPoint();
    }
    
    // Example: 150000 points with the default cap are cut to 100000 by sampling relative to the
    // source point. The source point is dereferenced only here, so it may be null when no sampling
    // occurs.
    if(sample && spec.length > numSamples)
    {
      spec = JGeometryUtility.sampleCoveredNodes(spec, 
                                                 sourcePoint.getPoint(),
                                                 numSamples);
    }

    return JGeometry.createMultiPoint(spec, dimensions, srid);
  }

}
