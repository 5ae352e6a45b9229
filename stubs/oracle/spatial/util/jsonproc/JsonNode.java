/* Stand-in for the vendor's oracle.spatial.util.jsonproc.JsonNode: a read-only JSON tree node
 * handing on to Jackson's JsonNode, written for this project. */
package oracle.spatial.util.jsonproc;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;

public class JsonNode {

    private final com.fasterxml.jackson.databind.JsonNode node;

    JsonNode(com.fasterxml.jackson.databind.JsonNode node) {
        this.node = node;
    }

    /** The member of an object with that name, or null if there is none. */
    public JsonNode get(String fieldName) {
        com.fasterxml.jackson.databind.JsonNode child = node.get(fieldName);
        return child == null ? null : new JsonNode(child);
    }

    public boolean isObject() {
        return node.isObject();
    }

    public boolean isArray() {
        return node.isArray();
    }

    public int size() {
        return node.size();
    }

    /** The scalar value as text, without quotes; empty for objects and arrays. */
    public String asText() {
        return node.asText();
    }

    /** Member names of an object in document order. */
    public Iterator<String> fieldNames() {
        return node.fieldNames();
    }

    /** Elements of an array (member values of an object). */
    public Iterator<JsonNode> elements() {
        Iterator<com.fasterxml.jackson.databind.JsonNode> it = node.elements();
        return new Iterator<JsonNode>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public JsonNode next() {
                return new JsonNode(it.next());
            }
        };
    }

    /** Members of an object in document order. */
    public Iterator<Map.Entry<String, JsonNode>> fields() {
        Iterator<Map.Entry<String, com.fasterxml.jackson.databind.JsonNode>> it = node.fields();
        return new Iterator<Map.Entry<String, JsonNode>>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Map.Entry<String, JsonNode> next() {
                Map.Entry<String, com.fasterxml.jackson.databind.JsonNode> e = it.next();
                return new AbstractMap.SimpleImmutableEntry<>(e.getKey(), new JsonNode(e.getValue()));
            }
        };
    }

    /** The node as JSON text (strings quoted and escaped). */
    @Override
    public String toString() {
        return node.toString();
    }
}
