/* Stand-in for the vendor's oracle.spatial.util.jsonproc.annotation.JsonProperty: names the JSON
 * key of a field, written for this project. */
package oracle.spatial.util.jsonproc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER })
public @interface JsonProperty {
    String value();
}
