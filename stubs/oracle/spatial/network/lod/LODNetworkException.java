/* Stand-in for the vendor's oracle.spatial.network.lod.LODNetworkException: the checked exception of the lod analysis and IO calls, written for this project. */
package oracle.spatial.network.lod;

public class LODNetworkException extends Exception
{
    private static final long serialVersionUID = 1L;

    public LODNetworkException(String message)
    {
        super(message);
    }

    public LODNetworkException(Throwable cause)
    {
        super(cause);
    }

    public LODNetworkException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
