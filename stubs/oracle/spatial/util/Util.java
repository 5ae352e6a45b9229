/* Stand-in for the vendor's oracle.spatial.util.Util: SQL identifier quoting for table and
 * column names, written for this project. */
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Each dot-separated part of a name is double-quoted. A part that is already quoted is kept as
 * it is; an unquoted simple name ([A-Za-z][A-Za-z0-9_$#]*) is upper-cased first, so that it
 * names the same object as the unquoted form (external_id -> "EXTERNAL_ID", scott.roads ->
 * "SCOTT"."ROADS").
 */
public class Util {

    private static final Pattern SIMPLE_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*");

    public static String enquoteTableName(Connection conn, String name) throws SQLException {
        return enquote(name);
    }

    public static String enquoteColumnName(Connection conn, String name) throws SQLException {
        return enquote(name);
    }

    private static String enquote(String name) throws SQLException {
        if (name == null || name.trim().isEmpty()) {
            throw new SQLException("Empty identifier");
        }
        StringBuilder sb = new StringBuilder();
        for (String part : splitParts(name.trim())) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(enquotePart(part));
        }
        return sb.toString();
    }

    private static String enquotePart(String part) throws SQLException {
        if (part.length() >= 2 && part.startsWith("\"") && part.endsWith("\"")) {
            return part;
        }
        if (part.isEmpty() || part.indexOf('"') >= 0) {
            throw new SQLException("Invalid identifier: " + part);
        }
        if (SIMPLE_NAME.matcher(part).matches()) {
            part = part.toUpperCase(Locale.ROOT);
        }
        return "\"" + part + "\"";
    }

    /** Splits on dots outside double quotes; a quoted part keeps its quotes. */
    private static List<String> splitParts(String name) throws SQLException {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '"') {
                inQuotes = !inQuotes;
                current.append(c);
            } else if (c == '.' && !inQuotes) {
                parts.add(current.toString().trim());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        if (inQuotes) {
            throw new SQLException("Unbalanced quotes in identifier: " + name);
        }
        parts.add(current.toString().trim());
        return parts;
    }
}
