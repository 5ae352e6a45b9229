/*
 * Holds one constraint from a request: a user-data index with either a numeric or a string
 * comparison operator and a typed value, plus lists of prohibited and permitted link ids and zone
 * geometries, and a link cost with a cost index. Every field is a boxed type or a list, so each
 * stays null until its setter is called. Two static helpers turn operator text into the matching
 * enum value. Both strip all whitespace first and return null for null or empty text. Both also
 * log a warning and return null for text they do not recognise.
 */
package oracle.spatial.network.ch.rest.models.constraint;

import java.util.List;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.ch.analysis.NumberComparisonOperator;
import oracle.spatial.network.ch.analysis.StringComparisonOperator;
import oracle.spatial.util.Logger;

public class Constraint {
    
    /**
     * Used by the two mapping methods, and only to warn about operator text that matches no case.
     */
    private static final Logger logger = Logger.getLogger(Constraint.class.getName());
    
    /**
     * Paired with one of the two operators and one of the typed values below; null when never set.
     */
    private Integer userDataIndex;
    private NumberComparisonOperator numberComparisonOperator;
    private StringComparisonOperator stringComparisonOperator;
    /**
     * One value field per data type, so a value keeps its own type instead of being parsed from
     * text. The class does not tie a value field to either operator field.
     */
    private Boolean booleanValue;
    private Byte byteValue;
    private Float floatValue;
    private Short shortValue;
    private Integer intValue;
    private String stringValue;
    /**
     * Link ids given as plain numbers, kept apart from the geometry-based zones below.
     */
    private List<Long> prohibitedLinks;
    private List<Long> permittedLinks;
    /**
     * Zones as lists of JGeometry. The setters store the caller's list itself, so later changes to
     * that list show through the getters.
     */
    private List<JGeometry> prohibitedZone;
    private List<JGeometry> permittedZone;
    /**
     * Two integer cost settings, each nullable and set independently of the comparison fields.
     */
    private Integer linkCost;
    private Integer costIndex;

    public List<JGeometry> getProhibitedZone() {
        return prohibitedZone;
    }

    public void setProhibitedZone(List<JGeometry> prohibitedZone) {
        this.prohibitedZone = prohibitedZone;
    }

    public List<JGeometry> getPermittedZone() {
        return permittedZone;
    }

    public void setPermittedZone(List<JGeometry> permittedZone) {
        this.permittedZone = permittedZone;
    }

    public List<Long> getProhibitedLinks() {
        return prohibitedLinks;
    }

    public void setProhibitedLinks(List<Long> prohibitedLinks) {
        this.prohibitedLinks = prohibitedLinks;
    }

    public List<Long> getPermittedLinks() {
        return permittedLinks;
    }

    public void setPermittedLinks(List<Long> permittedLinks) {
        this.permittedLinks = permittedLinks;
    }

    public Integer getUserDataIndex() {
        return userDataIndex;
    }

    public void setUserDataIndex(Integer userDataIndex) {
        this.userDataIndex = userDataIndex;
    }

    public NumberComparisonOperator getNumberComparisonOperator() {
        return numberComparisonOperator;
    }

    public void setNumberComparisonOperator(NumberComparisonOperator numberComparisonOperator) {
        this.numberComparisonOperator = numberComparisonOperator;
    }

    public StringComparisonOperator getStringComparisonOperator() {
        return stringComparisonOperator;
    }

    public void setStringComparisonOperator(StringComparisonOperator stringComparisonOperator) {
        this.stringComparisonOperator = stringComparisonOperator;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public Integer getIntValue() {
        return intValue;
    }

    public void setIntValue(Integer intValue) {
        this.intValue = intValue;
    }

    public Short getShortValue() {
        return shortValue;
    }

    public void setShortValue(Short shortValue) {
        this.shortValue = shortValue;
    }

    public Float getFloatValue() {
        return floatValue;
    }

    public void setFloatValue(Float floatValue) {
        this.floatValue = floatValue;
    }

    public Byte getByteValue() {
        return byteValue;
    }

    public void setByteValue(Byte byteValue) {
        this.byteValue = byteValue;
    }

    public Boolean getBooleanValue() {
        return booleanValue;
    }

    public void setBooleanValue(Boolean booleanValue) {
        this.booleanValue = booleanValue;
    }

    public Integer getLinkCost() {
        return linkCost;
    }

    public void setLinkCost(Integer linkCost) {
        this.linkCost = linkCost;
    }

    public Integer getCostIndex() {
        return costIndex;
    }

    public void setCostIndex(Integer costIndex) {
        this.costIndex = costIndex;
    }

    /**
     * Maps operator text to NumberComparisonOperator by exact match after whitespace removal. For
     * example, " >= " becomes ">=" and yields GE, while "=" or "=>" match no case and yield null
     * with a warning.
     */
    public static NumberComparisonOperator mapToNumberComparisonOperator(String numberComparisonOperator) {
        // This check runs before whitespace removal, so text made only of spaces passes it. After
        // stripping it becomes empty and reaches the default branch, which logs a warning instead
        // of returning null silently.
        if (numberComparisonOperator == null || numberComparisonOperator.length() == 0) {
            return null;
        }

        // Removes every whitespace character, not just those at the ends, so "> =" is read as
        // ">=".
        numberComparisonOperator = numberComparisonOperator.replaceAll("\\s", "");

        NumberComparisonOperator op = null;
        switch (numberComparisonOperator) {
            case "==":
                op = NumberComparisonOperator.EQ;
                break;
            case "!=":
                op = NumberComparisonOperator.NE;
                break;
            case ">=":
                op = NumberComparisonOperator.GE;
                break;
            case ">":
                op = NumberComparisonOperator.GT;
                break;
            case "<=":
                op = NumberComparisonOperator.LE;
                break;
            case "<":
                op = NumberComparisonOperator.LT;
                break;
            default:
                logger.warn("Invalid NumberComparisonOperator " + numberComparisonOperator + ". Constraint being ignored.");
        }
        return op;
    }

    /**
     * Maps operator text to StringComparisonOperator by exact, case-sensitive match after
     * whitespace removal. A leading "!" selects the negated form, so "!CONTAINS" gives
     * NOT_CONTAIN, while "contains" matches nothing and yields null with a warning.
     */
    public static StringComparisonOperator mapToStringComparisonOperator(String stringComparisonOperator) {
        if (stringComparisonOperator == null || stringComparisonOperator.length() == 0) {
            return null;
        }

        // Underscores are not whitespace and stay, but spaces between words vanish. So "STARTS
        // WITH" becomes "STARTSWITH" and matches no case.
        stringComparisonOperator = stringComparisonOperator.replaceAll("\\s", "");

        StringComparisonOperator op = null;
        switch (stringComparisonOperator) {
            case "EQUALS":
                op = StringComparisonOperator.EQUAL;
                break;
            case "EQUALS_IGNORE_CASE":
                op = StringComparisonOperator.EQUAL_IGNORE_CASE;
                break;
            case "!EQUALS":
                op = StringComparisonOperator.NOT_EQUAL;
                break;
            case "!EQUALS_IGNORE_CASE":
                op = StringComparisonOperator.NOT_EQUAL_IGNORE_CASE;
                break;
            case "CONTAINS":
                op = StringComparisonOperator.CONTAIN;
                break;
            case "CONTAINS_IGNORE_CASE":
                op = StringComparisonOperator.CONTAIN_IGNORE_CASE;
                break;
            case "!CONTAINS":
                op = StringComparisonOperator.NOT_CONTAIN;
                break;
            case "!CONTAINS_IGNORE_CASE":
                op = StringComparisonOperator.NOT_CONTAIN_IGNORE_CASE;
                break;
            case "SUBSTRING_OF":
                op = StringComparisonOperator.SUBSTRING_OF;
                break;
            case "SUBSTRING_OF_IGNORE_CASE":
                op = StringComparisonOperator.SUBSTRING_OF_IGNORE_CASE;
                break;
            case "!SUBSTRING_OF":
                op = StringComparisonOperator.NOT_SUBSTRING_OF;
                break;
            case "!SUBSTRING_OF_IGNORE_CASE":
                op = StringComparisonOperator.NOT_SUBSTRING_OF_IGNORE_CASE;
                break;
            case "STARTS_WITH":
                op = StringComparisonOperator.START_WITH;
                break;
            case "STARTS_WITH_IGNORE_CASE":
                op = StringComparisonOperator.START_WITH_IGNORE_CASE;
                break;
            // Both spellings give NOT_START_WITH; each other operator accepts only its one listed
            // text.
            case "!START_WITH":
            case "!STARTS_WITH":
                op = StringComparisonOperator.NOT_START_WITH;
                break;
            case "!STARTS_WITH_IGNORE_CASE":
                op = StringComparisonOperator.NOT_START_WITH_IGNORE_CASE;
                break;
            case "ENDS_WITH":
                op = StringComparisonOperator.END_WITH;
                break;
            case "ENDS_WITH_IGNORE_CASE":
                op = StringComparisonOperator.END_WITH_IGNORE_CASE;
                break;
            case "!ENDS_WITH":
                op = StringComparisonOperator.NOT_END_WITH;
                break;
            case "!ENDS_WITH_IGNORE_CASE":
                op = StringComparisonOperator.NOT_END_WITH_IGNORE_CASE;
                break;
            case "REGEX":
                op = StringComparisonOperator.REGEX;
                break;
            default:
                logger.warn("Invalid StringComparisonOperator " + stringComparisonOperator + ". Constraint being ignored.");
        }
        return op;
    }

}
