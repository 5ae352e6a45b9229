/* Stand-in for the vendor's oracle.spatial.network.ds.DataSourceException: the checked failure
 * of DbDataSource and DbConnection, written for this project. */
package oracle.spatial.network.ds;

public class DataSourceException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataSourceException(Throwable cause) {
        super(cause);
    }
}
