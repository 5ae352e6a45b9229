/*
 * Builds a single concave hull geometry from a set of point geometries and a start point, with a
 * flag that selects an optimized mode.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.analysis.NetworkAnalysisException;

public interface ConcaveHullGenerator {
    public JGeometry concaveHull(JGeometry[] geometries, JGeometry startPoint, boolean isOptimized) throws NetworkAnalysisException;
}
