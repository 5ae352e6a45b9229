/* Stand-in for the vendor's oracle.spatial.network.lod.util.QueryUtility: builds id-list queries
 * with the ids as bind parameters, written for this project. */
package oracle.spatial.network.lod.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Returns a fully bound SELECT selectColumns FROM table alias WHERE idColumn IN (?, ...) ready
 * for executeQuery(). Table, alias and column texts are used as given (callers quote them); an
 * empty id list selects nothing. Row order is not defined. The two trailing arguments are not
 * used.
 */
public class QueryUtility {

    public static PreparedStatement prepareIDListStatement(Connection conn, String table, String alias,
            String selectColumns, String idColumn, long[] ids, Object unused1, Object unused2)
            throws SQLException {
        PreparedStatement pstmt = conn.prepareStatement(buildQuery(table, alias, selectColumns, idColumn, ids.length));
        for (int i = 0; i < ids.length; i++) {
            pstmt.setLong(i + 1, ids[i]);
        }
        return pstmt;
    }

    public static PreparedStatement prepareIntIDListStatement(Connection conn, String table, String alias,
            String selectColumns, String idColumn, int[] ids, Object unused1, Object unused2)
            throws SQLException {
        PreparedStatement pstmt = conn.prepareStatement(buildQuery(table, alias, selectColumns, idColumn, ids.length));
        for (int i = 0; i < ids.length; i++) {
            pstmt.setInt(i + 1, ids[i]);
        }
        return pstmt;
    }

    private static String buildQuery(String table, String alias, String selectColumns, String idColumn, int n) {
        StringBuilder sb = new StringBuilder("SELECT ").append(selectColumns).append(" FROM ").append(table);
        if (alias != null && !alias.trim().isEmpty()) {
            sb.append(' ').append(alias.trim());
        }
        if (n == 0) {
            return sb.append(" WHERE 1 = 0").toString();
        }
        sb.append(" WHERE ").append(idColumn).append(" IN (");
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.append(')').toString();
    }
}
