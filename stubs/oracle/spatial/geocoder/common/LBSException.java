/*
 * Stand-in for the vendor's location-based-services exception, written for this project.
 */
package oracle.spatial.geocoder.common;

public class LBSException extends Exception {

    private static final long serialVersionUID = 1L;

    public LBSException(String message) {
        super(message);
    }

    public LBSException(String message, Throwable cause) {
        super(message, cause);
    }
}
