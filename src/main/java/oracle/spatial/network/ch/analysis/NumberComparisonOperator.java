package oracle.spatial.network.ch.analysis;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * A comparison operator for numbers.
 * <p/>
 * Any other attempt to use this class, or its sub-classes or interface directly is considered an "unsupported action".
 */
@XmlType(name = "numberComparisonOperator")
@XmlEnum()
public enum NumberComparisonOperator {
  /**
   * <code>EQ</code> tests whether arguments are equal.
   */
  EQ,
  /**
   * <code>NE</code> tests whether arguments are not equal.
   */
  NE,
  /**
   * <code>GT</code> tests whether the first argument is greater than the second argument.
   */
  GT,
  /**
   * <code>GE</code> tests whether the first argument is greater than or equal to the second argument.
   */
  GE,
  /**
   * <code>LT</code> tests whether the first argument is less than the second argument.
   */
  LT,
  /**
   * <code>LE</code> tests whether the first argument is less than or equal to the second argument.
   */
  LE

  ;

  /**
   * The XML value is the constant's name. fromValue reverses it through valueOf, so an unknown
   * name throws IllegalArgumentException.
   */
  public String value() {
    return name();
  }

  public static NumberComparisonOperator fromValue(String v) {
    return valueOf(v);
  }
}
