/* Stand-in for the vendor's oracle.spatial.util.jsonproc.JsonMappingException: a JSON mapping
 * failure, written for this project. */
package oracle.spatial.util.jsonproc;

public class JsonMappingException extends JsonProcessingException {

    private static final long serialVersionUID = 1L;

    public JsonMappingException(String message, Throwable cause) {
        super(message, cause);
    }
}
