/* Stand-in for the vendor's oracle.ucp.jdbc.PoolDataSource: a configurable javax.sql.DataSource,
 * written for this project. */
package oracle.ucp.jdbc;

import java.sql.SQLException;

import javax.sql.DataSource;

public interface PoolDataSource extends DataSource {

    /** Accepted for compatibility; connections always come from java.sql.DriverManager. */
    void setConnectionFactoryClassName(String className) throws SQLException;

    void setURL(String url) throws SQLException;

    void setUser(String user) throws SQLException;

    void setPassword(String password) throws SQLException;
}
