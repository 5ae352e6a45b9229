/*
 * Holds the outcome of a network analysis: the analysis function, its untyped result and a
 * completion flag, all set by constructor or setters without checks, so null is accepted.
 */
package oracle.spatial.network.ch.analysis;

import oracle.spatial.network.analysis.NetworkAnalyst;

/**
 * Class encapsulating the status of the analysis.
 */
public class AnalysisStatus {

  /**
   * Typed as Object so any function's result fits; callers must cast it to what their function
   * produces.
   */
  protected Object analysisResult;
  /**
   * Set independently of the result, so a result may exist while this is still false.
   */
  protected boolean isCompleted;
  protected NetworkAnalyst.AnalysisFunction analysisFunction;

  public AnalysisStatus(NetworkAnalyst.AnalysisFunction analysisFunction, Object analysisResult, boolean isCompleted) {
    this.analysisFunction = analysisFunction;
    this.analysisResult = analysisResult;
    this.isCompleted = isCompleted;
  }

  public NetworkAnalyst.AnalysisFunction getAnalysisFunction() {
    return analysisFunction;
  }

  public void setAnalysisFunction(NetworkAnalyst.AnalysisFunction analysisFunction) {
    this.analysisFunction = analysisFunction;
  }

  public Object getAnalysisResult() {
    return analysisResult;
  }

  public void setAnalysisResult(Object analysisResult) {
    this.analysisResult = analysisResult;
  }

  public boolean isCompleted() {
    return isCompleted;
  }

  public void setCompleted(boolean completed) {
    isCompleted = completed;
  }
}
