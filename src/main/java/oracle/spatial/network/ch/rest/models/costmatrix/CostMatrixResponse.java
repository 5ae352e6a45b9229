package oracle.spatial.network.ch.rest.models.costmatrix;

/**
 * Response body for a cost matrix: one row per start point, one column per end point, or an
 * error.
 */
public class CostMatrixResponse {

    private double[][] costMatrix;
    private String error;

    public double[][] getCostMatrix() {
        return costMatrix;
    }

    public void setCostMatrix(double[][] costMatrix) {
        this.costMatrix = costMatrix;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
