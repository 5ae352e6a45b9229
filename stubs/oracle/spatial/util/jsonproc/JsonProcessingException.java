/* Stand-in for the vendor's oracle.spatial.util.jsonproc.JsonProcessingException: the checked
 * JSON read/write failure, carrying Jackson's exception as its cause, written for this project. */
package oracle.spatial.util.jsonproc;

import java.io.IOException;

public class JsonProcessingException extends IOException {

    private static final long serialVersionUID = 1L;

    public JsonProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
