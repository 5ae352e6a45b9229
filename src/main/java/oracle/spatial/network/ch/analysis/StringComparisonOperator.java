/*
 * Lists the string comparisons that a link user data constraint can apply, bound to XML under the
 * type name stringComparisonOperator, with each constant's name as its XML value.
 */
package oracle.spatial.network.ch.analysis;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType (
  name = "stringComparisonOperator"
)
@XmlEnum
public enum StringComparisonOperator {

    EQUAL,
    EQUAL_IGNORE_CASE,
    NOT_EQUAL,
    NOT_EQUAL_IGNORE_CASE,
    
    CONTAIN,
    CONTAIN_IGNORE_CASE,
    NOT_CONTAIN,
    NOT_CONTAIN_IGNORE_CASE,

    SUBSTRING_OF,
    SUBSTRING_OF_IGNORE_CASE,
    NOT_SUBSTRING_OF,
    NOT_SUBSTRING_OF_IGNORE_CASE,
    
    START_WITH,
    START_WITH_IGNORE_CASE,
    NOT_START_WITH,
    NOT_START_WITH_IGNORE_CASE,

    END_WITH,
    END_WITH_IGNORE_CASE,
    NOT_END_WITH,
    NOT_END_WITH_IGNORE_CASE,

    REGEX;
    
    public String value() {
        return name();
    }

    // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
    // null.
    public static StringComparisonOperator fromValue(String v) {
        return valueOf(v);
    }

}
