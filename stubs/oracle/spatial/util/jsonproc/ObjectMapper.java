/* Stand-in for the vendor's oracle.spatial.util.jsonproc.ObjectMapper: JSON parsing and binding
 * handing on to Jackson's ObjectMapper, written for this project. */
package oracle.spatial.util.jsonproc;

import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

import oracle.spatial.util.jsonproc.annotation.JsonProperty;

public class ObjectMapper {

    private final com.fasterxml.jackson.databind.ObjectMapper mapper =
            new com.fasterxml.jackson.databind.ObjectMapper().setAnnotationIntrospector(new PropertyNames());

    public JsonNode readTree(String content) throws JsonProcessingException {
        try {
            com.fasterxml.jackson.databind.JsonNode root = mapper.readTree(content);
            return root == null ? null : new JsonNode(root);
        } catch (com.fasterxml.jackson.databind.JsonMappingException e) {
            throw new JsonMappingException(e.getOriginalMessage(), e);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new JsonProcessingException(e.getOriginalMessage(), e);
        }
    }

    public <T> T readValue(String content, Class<T> valueType) throws JsonProcessingException {
        try {
            return mapper.readValue(content, valueType);
        } catch (com.fasterxml.jackson.databind.JsonMappingException e) {
            throw new JsonMappingException(e.getOriginalMessage(), e);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new JsonProcessingException(e.getOriginalMessage(), e);
        }
    }

    /** Lets Jackson take property names from this package's @JsonProperty as well as its own. */
    private static final class PropertyNames extends JacksonAnnotationIntrospector {

        private static final long serialVersionUID = 1L;

        @Override
        public PropertyName findNameForDeserialization(Annotated a) {
            JsonProperty p = a.getAnnotation(JsonProperty.class);
            return p != null ? PropertyName.construct(p.value()) : super.findNameForDeserialization(a);
        }

        @Override
        public PropertyName findNameForSerialization(Annotated a) {
            JsonProperty p = a.getAnnotation(JsonProperty.class);
            return p != null ? PropertyName.construct(p.value()) : super.findNameForSerialization(a);
        }
    }
}
