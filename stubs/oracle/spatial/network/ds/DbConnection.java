/* Stand-in for the vendor's oracle.spatial.network.ds.DbConnection: a wrapper over a JDBC
 * connection handed out by DbDataSource, written for this project. */
package oracle.spatial.network.ds;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * close() closes the wrapped connection, except when this is the cached connection of a
 * DbDataSource: then it stays open for the next getConnection() and only DbDataSource.close()
 * closes it.
 */
public class DbConnection {

    private final Connection conn;
    private volatile boolean cached;

    public DbConnection(Connection conn) {
        this.conn = conn;
    }

    public Connection getUnwrappedConnection() {
        return conn;
    }

    public void close() throws DataSourceException {
        if (!cached) {
            release();
        }
    }

    void setCached(boolean cached) {
        this.cached = cached;
    }

    /** Closes the wrapped connection whether cached or not. */
    void release() throws DataSourceException {
        try {
            if (conn != null && !conn.isClosed()) {
                conn.close();
            }
        } catch (SQLException e) {
            throw new DataSourceException(e);
        }
    }
}
