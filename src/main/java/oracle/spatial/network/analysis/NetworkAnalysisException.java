package oracle.spatial.network.analysis;

/**
 * This subclass of Exception represents errors in the network analysis package.
 */
public class NetworkAnalysisException extends Exception
{    
    /**
     * LODNetworkAnalyst wraps each LODNetworkException through this constructor, so the original
     * error stays available as the cause.
     */
    public NetworkAnalysisException(Throwable cause)
    {
        super(cause);
    }
    
    public NetworkAnalysisException(String message, Throwable cause)
    {
        super(message, cause);
    }
    
    public NetworkAnalysisException(String message)
    {
        super(message);
    }
    
    public NetworkAnalysisException() {
        super();
    }
}
