/* Stand-in for the vendor's oracle.spatial.util.jsonproc.JsonGenerator: a streaming JSON writer
 * handing on to Jackson's JsonGenerator, written for this project. */
package oracle.spatial.util.jsonproc;

import java.io.IOException;

/**
 * Each method passes its call straight to the wrapped Jackson generator, so Jackson's checks on
 * field and value order and its IOExceptions reach the caller unchanged; useDefaultPrettyPrinter
 * returns this for chaining.
 */
public class JsonGenerator {

    private final com.fasterxml.jackson.core.JsonGenerator gen;

    JsonGenerator(com.fasterxml.jackson.core.JsonGenerator gen) {
        this.gen = gen;
    }

    public JsonGenerator useDefaultPrettyPrinter() {
        gen.useDefaultPrettyPrinter();
        return this;
    }

    public void close() throws IOException {
        gen.close();
    }

    public void writeStartObject() throws IOException {
        gen.writeStartObject();
    }

    public void writeEndObject() throws IOException {
        gen.writeEndObject();
    }

    public void writeStartArray() throws IOException {
        gen.writeStartArray();
    }

    public void writeEndArray() throws IOException {
        gen.writeEndArray();
    }

    public void writeFieldName(String name) throws IOException {
        gen.writeFieldName(name);
    }

    public void writeString(String text) throws IOException {
        gen.writeString(text);
    }

    public void writeBoolean(boolean state) throws IOException {
        gen.writeBoolean(state);
    }

    public void writeNumber(int v) throws IOException {
        gen.writeNumber(v);
    }

    public void writeNumber(long v) throws IOException {
        gen.writeNumber(v);
    }

    public void writeNumber(double v) throws IOException {
        gen.writeNumber(v);
    }

    public void writeNumberField(String name, int v) throws IOException {
        gen.writeNumberField(name, v);
    }

    public void writeNumberField(String name, double v) throws IOException {
        gen.writeNumberField(name, v);
    }

    public void writeStringField(String name, String value) throws IOException {
        gen.writeStringField(name, value);
    }

    /** Writes already serialized JSON text as a value, unchanged. */
    public void writeRawValue(String json) throws IOException {
        gen.writeRawValue(json);
    }
}
