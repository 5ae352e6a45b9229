/* Stand-in for the vendor's oracle.spatial.util.jsonproc.JsonFactory: creates JSON generators,
 * handing on to Jackson's JsonFactory, written for this project. */
package oracle.spatial.util.jsonproc;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

public class JsonFactory {

    private final com.fasterxml.jackson.core.JsonFactory factory = new com.fasterxml.jackson.core.JsonFactory();

    /** Jackson's IOException is rethrown unchecked (callers take no checked exception here). */
    public JsonGenerator createGenerator(Writer writer) {
        try {
            return new JsonGenerator(factory.createGenerator(writer));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
