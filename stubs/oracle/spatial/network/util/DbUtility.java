/* Stand-in for the vendor's oracle.spatial.network.util.DbUtility: table checks and network buffer tables over plain JDBC, written for this project. */
package oracle.spatial.network.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

/**
 * Table helpers over plain JDBC. Names are matched case-insensitively through DatabaseMetaData;
 * in SQL an unquoted name is upper-cased and double-quoted, a quoted one is kept. Nothing here
 * commits.
 */
public final class DbUtility
{
    private static final String[] BUFFER_SUFFIXES = {"_NBR$", "_NBCN$", "_NBCL$", "_NBN$", "_NBL$"};
    private static final String INDEX_SUFFIX = "_IDX";

    private DbUtility() {
    }

    public static boolean tableExists(String tableName, Connection conn) throws SQLException {
        return findTable(tableName, conn) != null;
    }

    /** The table name may arrive quoted, e.g. "ROADS_LINK$". */
    public static boolean columnExists(String tableName, String columnName, Connection conn) throws SQLException {
        String[] table = findTable(tableName, conn);
        if (table == null) {
            return false;
        }
        String column = unquote(columnName);
        try (ResultSet rs = conn.getMetaData().getColumns(null, table[0], table[1], null)) {
            while (rs.next()) {
                if (table[1].equals(rs.getString("TABLE_NAME")) && (table[0] == null || table[0].equals(rs.getString("TABLE_SCHEM")))
                        && column.equalsIgnoreCase(rs.getString("COLUMN_NAME"))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void dropTable(String tableName, Connection conn) throws SQLException {
        execute("DROP TABLE " + enquote(tableName), conn);
    }

    public static String getNetworkBufferRadiusTableName(String networkName) {
        return bufferTableName(networkName, 0);
    }

    public static String getNetworkBufferCenterNodeTableName(String networkName) {
        return bufferTableName(networkName, 1);
    }

    public static String getNetworkBufferCenterLinkTableName(String networkName) {
        return bufferTableName(networkName, 2);
    }

    public static String getNetworkBufferNodeTableName(String networkName) {
        return bufferTableName(networkName, 3);
    }

    public static String getNetworkBufferLinkTableName(String networkName) {
        return bufferTableName(networkName, 4);
    }

    /** DIRECTION holds 'F' (forward) or 'B' (backward). */
    public static void createNetworkBufferRadiusTable(String tableName, Connection conn) throws SQLException {
        execute("CREATE TABLE " + enquote(tableName)
            + " (BUFFER_ID NUMBER NOT NULL, RADIUS NUMBER, DIRECTION VARCHAR2(1))", conn);
    }

    public static void createNetworkBufferCentralNodeTable(String tableName, Connection conn) throws SQLException {
        execute("CREATE TABLE " + enquote(tableName) + " (BUFFER_ID NUMBER NOT NULL, NODE_ID NUMBER)", conn);
    }

    public static void createNetworkBufferCentralLinkTable(String tableName, Connection conn) throws SQLException {
        execute("CREATE TABLE " + enquote(tableName)
            + " (BUFFER_ID NUMBER NOT NULL, LINK_ID NUMBER, PERCENTAGE NUMBER)", conn);
    }

    public static void createNetworkBufferNodeTable(String tableName, Connection conn) throws SQLException {
        execute("CREATE TABLE " + enquote(tableName)
            + " (BUFFER_ID NUMBER NOT NULL, NODE_ID NUMBER, COST NUMBER)", conn);
    }

    public static void createNetworkBufferLinkTable(String tableName, Connection conn) throws SQLException {
        execute("CREATE TABLE " + enquote(tableName)
            + " (BUFFER_ID NUMBER NOT NULL, LINK_ID NUMBER, PREV_LINK_ID NUMBER,"
            + " START_PERCENTAGE NUMBER, END_PERCENTAGE NUMBER, START_COST NUMBER, END_COST NUMBER)", conn);
    }

    /** Deletes the buffer's rows from those of the five buffer tables that exist. */
    public static void deleteNetworkBuffer(long bufferId, String networkName, Connection conn) throws SQLException {
        for (int i = 0; i < BUFFER_SUFFIXES.length; i++) {
            String tableName = bufferTableName(networkName, i);
            if (tableExists(tableName, conn)) {
                try (PreparedStatement ps = conn.prepareStatement(
                        "DELETE FROM " + enquote(tableName) + " WHERE BUFFER_ID = ?")) {
                    ps.setLong(1, bufferId);
                    ps.executeUpdate();
                }
            }
        }
    }

    /** Drops those of the five buffer tables that exist. */
    public static void dropNetworkBufferTables(String networkName, Connection conn) throws SQLException {
        for (int i = 0; i < BUFFER_SUFFIXES.length; i++) {
            String tableName = bufferTableName(networkName, i);
            if (tableExists(tableName, conn)) {
                dropTable(tableName, conn);
            }
        }
    }

    /** True if every buffer table has its BUFFER_ID index. */
    public static boolean networkBufferIndexesExist(String networkName, Connection conn) throws SQLException {
        for (int i = 0; i < BUFFER_SUFFIXES.length; i++) {
            if (!indexExists(bufferTableName(networkName, i), conn)) {
                return false;
            }
        }
        return true;
    }

    /** Creates the missing BUFFER_ID indexes on the existing buffer tables. */
    public static void createNetworkBufferIndexes(String networkName, Connection conn) throws SQLException {
        for (int i = 0; i < BUFFER_SUFFIXES.length; i++) {
            String tableName = bufferTableName(networkName, i);
            if (tableExists(tableName, conn) && !indexExists(tableName, conn)) {
                execute("CREATE INDEX " + enquote(tableName + INDEX_SUFFIX) + " ON " + enquote(tableName)
                    + " (BUFFER_ID)", conn);
            }
        }
    }

    public static void dropNetworkBufferIndexes(String networkName, Connection conn) throws SQLException {
        for (int i = 0; i < BUFFER_SUFFIXES.length; i++) {
            String tableName = bufferTableName(networkName, i);
            if (indexExists(tableName, conn)) {
                execute("DROP INDEX " + enquote(tableName + INDEX_SUFFIX), conn);
            }
        }
    }

    /** True if any buffer table has a primary key (the tables created here have none). */
    public static boolean networkBufferConstraintsExist(String networkName, Connection conn) throws SQLException {
        for (int i = 0; i < BUFFER_SUFFIXES.length; i++) {
            if (hasPrimaryKey(bufferTableName(networkName, i), conn)) {
                return true;
            }
        }
        return false;
    }

    public static void dropNetworkBufferConstraints(String networkName, Connection conn) throws SQLException {
        for (int i = 0; i < BUFFER_SUFFIXES.length; i++) {
            String tableName = bufferTableName(networkName, i);
            if (hasPrimaryKey(tableName, conn)) {
                execute("ALTER TABLE " + enquote(tableName) + " DROP PRIMARY KEY", conn);
            }
        }
    }

    private static String bufferTableName(String networkName, int kind) {
        return networkName.toUpperCase(Locale.ROOT) + BUFFER_SUFFIXES[kind];
    }

    private static boolean indexExists(String tableName, Connection conn) throws SQLException {
        String[] table = findTable(tableName, conn);
        if (table == null) {
            return false;
        }
        String indexName = unquote(tableName) + INDEX_SUFFIX;
        try (ResultSet rs = conn.getMetaData().getIndexInfo(null, table[0], table[1], false, false)) {
            while (rs.next()) {
                if (indexName.equalsIgnoreCase(rs.getString("INDEX_NAME"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasPrimaryKey(String tableName, Connection conn) throws SQLException {
        String[] table = findTable(tableName, conn);
        if (table == null) {
            return false;
        }
        try (ResultSet rs = conn.getMetaData().getPrimaryKeys(null, table[0], table[1])) {
            return rs.next();
        }
    }

    /**
     * The catalog's {schema, table} for a name matched case-insensitively, or null. A name without
     * schema is looked up in the connection's current schema.
     */
    private static String[] findTable(String name, Connection conn) throws SQLException {
        String schema = null;
        String table = name.trim();
        int dot = table.lastIndexOf('.');
        if (dot > 0) {
            schema = unquote(table.substring(0, dot));
            table = table.substring(dot + 1);
        }
        table = unquote(table);
        DatabaseMetaData md = conn.getMetaData();
        try (ResultSet rs = md.getTables(null, schema == null ? conn.getSchema() : null, null, null)) {
            while (rs.next()) {
                String foundSchema = rs.getString("TABLE_SCHEM");
                String foundTable = rs.getString("TABLE_NAME");
                if (table.equalsIgnoreCase(foundTable) && (schema == null || schema.equalsIgnoreCase(foundSchema))) {
                    return new String[] {foundSchema, foundTable};
                }
            }
        }
        return null;
    }

    private static String unquote(String name) {
        String s = name.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /** Each dot-separated part: kept if quoted, else upper-cased and double-quoted. */
    private static String enquote(String name) {
        StringBuilder sb = new StringBuilder();
        for (String part : name.trim().split("\\.")) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            part = part.trim();
            if (part.length() >= 2 && part.startsWith("\"") && part.endsWith("\"")) {
                sb.append(part);
            } else {
                sb.append('"').append(part.toUpperCase(Locale.ROOT)).append('"');
            }
        }
        return sb.toString();
    }

    private static void execute(String sql, Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }
}
