/*
 * Checked exception carrying a message, a cause, both or neither; each constructor passes its
 * arguments straight to the matching Exception constructor.
 */
package oracle.spatial.network.analysis;

public class NetworkAccessException extends Exception
{    
    public NetworkAccessException(Throwable cause)
    {
        super(cause);
    }
    
    public NetworkAccessException(String message, Throwable cause)
    {
        super(message, cause);
    }
    
    public NetworkAccessException(String message)
    {
        super(message);
    }
    
    public NetworkAccessException() {
        super();
    }
}
