package oracle.spatial.network.ch.analysis;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.util.JGeometryUtility;

/**
 * Implements a concave hull generator using a computational geometry algorithm: alpha concave hull
 * 
 */
public class AlphaConcaveHullGenerator implements ConcaveHullGenerator {
  //do sample to this numbers if it is exceeded
  private boolean sample = true;  
  /**
   * Default cap handed to sampleCoveredNodes when sampling applies.
   */
  private int numSamples = 100000;
  private double digFactor = 4.0;
  
  /**
   * Creates an instance of this concaveHullAlphaImpl generator.
   * 
   * @param digFactor  dig factor For alpha concaveHullAlphaImpl dig factor must be a positive number >= 1.0.
   * @param sample 
   */
  public AlphaConcaveHullGenerator(double digFactor, boolean sample) {
    this.digFactor = digFactor;
    this.sample = sample ;
  }
  
  /**
   * Creates an instance of this concaveHullAlphaImpl generator.
   * 
   * @param digFactor  dig factor For alpha concaveHullAlphaImpl dig factor must be a positive number >= 1.0.
   * @param numSamples 
   */
  public AlphaConcaveHullGenerator(double digFactor, int numSamples) {
    this.digFactor = digFactor;
    // This constructor always turns sampling on.
    this.sample = true ;
    this.numSamples = numSamples ;
  }
  
  /**
   * {@inheritDoc}
   */
  public JGeometry concaveHull(JGeometry[] nodeGeometries, JGeometry sourcePointGeometry, boolean isForward) throws NetworkAnalysisException 
  {
    try {      
      // step 1: To MultiPoint
      JGeometry multiPointGeometry = pointsToMultiPointGeometry(nodeGeometries,sourcePointGeometry);
      //@todo could the returned result be a point or a line ? if yes, add a method pointsToGeometry()
      if(multiPointGeometry != null && multiPointGeometry.getType()==JGeometry.GTYPE_MULTIPOINT){ 
         return multiPointGeometry.concaveHullDig(digFactor);
      }
    } catch (Exception e) {
      // Any failure, including runtime exceptions, is rethrown wrapped as
      // NetworkAnalysisException.
      throw new NetworkAnalysisException(e);
    }
    return null;
  }
  
  
  private JGeometry pointsToMultiPointGeometry(JGeometry[] nodeGeometries,JGeometry sourcePointGeometry) throws LODNetworkException{
    
    // Empty input yields null, so concaveHull returns null.
    if ( nodeGeometries.length < 1 ) return null;
      
    // SRID and dimensions come from the first geometry only; all node geometries are taken to
    // share them.
    int SRID = nodeGeometries[0].getSRID();
    int dimensions = nodeGeometries[0].getDimensions();

    double [] sourcePoint = null;
    if(sourcePointGeometry != null){
      sourcePoint = sourcePointGeometry.getPoint();
    }
    double [][] jGeomsPoint = new double[nodeGeometries.length][];
    for (int i = 0; i < nodeGeometries.length; i++) {
      // Each node geometry must be a point, since only getPoint is read.
      jGeomsPoint[i] = nodeGeometries[i].getPoint();
    }
    
    // Sampling needs the source point. Without one, every point is kept even when sample is true.
    if(sample && sourcePointGeometry != null){
      jGeomsPoint = JGeometryUtility.sampleCoveredNodes(jGeomsPoint, sourcePoint, numSamples);
    }
    
    return JGeometry.createMultiPoint(jGeomsPoint, dimensions, SRID);
  }
  
}
