/* Stand-in for the vendor's oracle.jdbc.OracleConnection: a java.sql.Connection that can create
 * typed SQL arrays, written for this project. */
package oracle.jdbc;

import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection {

    /** Creates an SQL array of the named array type holding the given elements (an Object[]). */
    Array createOracleArray(String typeName, Object elements) throws SQLException;
}
