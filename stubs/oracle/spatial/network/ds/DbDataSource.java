/* Stand-in for the vendor's oracle.spatial.network.ds.DbDataSource: hands out DbConnections,
 * either new ones from a javax.sql.DataSource or one cached connection, written for this
 * project. */
package oracle.spatial.network.ds;

import java.sql.SQLException;

import javax.sql.DataSource;

public class DbDataSource {

    private final DataSource dataSource;
    private final DbConnection cachedConnection;

    /** Each getConnection() takes a new connection from the data source. */
    public DbDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        this.cachedConnection = null;
    }

    /**
     * Every getConnection() returns this connection; its close() then leaves it open, and
     * close() of this data source closes it.
     */
    public DbDataSource(DbConnection connection) {
        this.dataSource = null;
        this.cachedConnection = connection;
        connection.setCached(true);
    }

    public DbConnection getConnection() throws DataSourceException {
        if (cachedConnection != null) {
            return cachedConnection;
        }
        try {
            return new DbConnection(dataSource.getConnection());
        } catch (SQLException e) {
            throw new DataSourceException(e);
        }
    }

    public boolean isConnectionCached() {
        return cachedConnection != null;
    }

    /**
     * Closes the cached connection, if any. A given javax.sql.DataSource is not owned here and
     * is left alone; connections taken from it are closed by their users.
     */
    public void close() throws DataSourceException {
        if (cachedConnection != null) {
            cachedConnection.release();
        }
    }
}
