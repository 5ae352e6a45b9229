/*
 * Stand-in for the vendor's router utility exception, written for this project.
 */
package oracle.spatial.network.apps.router;

public class RouterUtilException extends Exception {

    private static final long serialVersionUID = 1L;

    public RouterUtilException(Throwable cause) {
        super(cause);
    }
}
