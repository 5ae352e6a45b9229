package oracle.spatial.network;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Where the tests find the sample network: the H2 database built from the stand-in scripts, and
 * the contraction-hierarchy file set shipped with the web application.
 */
public final class SampleNetwork {

    public static final String NETWORK_NAME = "OSM_NY";

    /** An in-memory database, created from stubs/h2 when first opened and kept for the JVM. */
    public static final String DB_URL = "jdbc:h2:mem:roads;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;"
            + "DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:h2/setup.sql'\\;"
            + "RUNSCRIPT FROM 'classpath:h2/sample_network.sql'";

    public static final String DB_USER = "sa";
    public static final String DB_PASSWORD = "sa";

    /** Two costs (0 LENGTH in metres, 1 TRAVEL_TIME in seconds), geometry and link user data. */
    public static final File FILES = new File("src/main/webapp/WEB-INF/sample_chdata/sample");

    private SampleNetwork() {
    }

    /**
     * Makes every JNDI name look up the database, as WEB-INF/jetty-env.xml binds jdbc/roads in
     * the web application.
     */
    public static void bindJndi() {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
    }

    public static class Jndi implements InitialContextFactory {
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            JdbcDataSource dataSource = new JdbcDataSource();
            dataSource.setURL(DB_URL);
            dataSource.setUser(DB_USER);
            dataSource.setPassword(DB_PASSWORD);
            return (Context) Proxy.newProxyInstance(Jndi.class.getClassLoader(), new Class<?>[] { Context.class },
                    (proxy, method, args) -> method.getName().equals("lookup") ? dataSource : null);
        }
    }
}
