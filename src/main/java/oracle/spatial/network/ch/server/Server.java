/*
 * Servlet that, when the container initializes it, starts a background thread. That thread reads
 * init parameters, configures the global logger, builds an Engine from files and stores it in the
 * servlet context under the attribute "engine". Because init returns before loading ends, the
 * attribute is missing while the files load. It also stays missing if startup throws, in which
 * case the error and a warning are printed to standard output.
 */
package oracle.spatial.network.ch.server;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import oracle.spatial.network.analysis.NetworkAccessException;
import oracle.spatial.network.analysis.NetworkAnalysisException;
import oracle.spatial.util.Logger;

/**
 * Servlet implementation class Server
 */
public class Server extends HttpServlet {
  private static final long serialVersionUID = 1L;

  private static transient Logger logger = Logger.getLogger(Server.class
      .getName());

  public Server() {
    super();
  }

  /**
   * Start the server thread
   */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // Loading runs on its own thread, so init does not wait for the network files to be read.
    new Thread(new ServerStarter()).start();
  }

  /**
   * Start the CH engine inside the server thread.
   */
  private void startup() throws SQLException, NetworkAccessException,
      NamingException, NetworkAnalysisException, IOException {
    ServletConfig config = getServletConfig();
    // The web application's root on disk; the default log file and data directory are both built
    // under its WEB-INF folder.
    String realPath = config.getServletContext().getRealPath("/");

    // Setup up logger
    String logFile = config.getInitParameter("log_file");
    // A missing or empty log_file gives <root>/WEB-INF/log/ch.log.
    if ((logFile == null) || (logFile.equals(""))) {
      logFile = realPath + File.separator + "WEB-INF" + File.separator + "log"
          + File.separator + "ch.log";
    }
    // If the log stream cannot be opened, the error is printed and startup goes on without file
    // logging.
    try {
      Logger.addGlobalOutputStream(new PrintStream(logFile));
    } catch (Exception e) {
      System.out.println("Configure log file failed!");
      e.printStackTrace();
    }
    String logLevel = config.getInitParameter("log_level");
    // A missing or unrecognized log_level maps to 7, the same level as ERROR.
    Logger.setGlobalLevel(stringToIntLogLevel(logLevel));
    Logger.setGlobalFlags(2);

    String networkName = config.getInitParameter("network_name");
    boolean isDual = Boolean.valueOf(config.getInitParameter("use_dual_network"))
        .booleanValue();

    // turn restriction
    boolean considerTurnRestrictions = false;
    String paramTR = config.getInitParameter("consider_turn_restriction");
    if (paramTR != null) {
      considerTurnRestrictions = Boolean.valueOf(paramTR).booleanValue();
    }

    boolean preloadLinkGeometry = false;
    String paramLinkGeom = config.getInitParameter("preload_link_geometry");
    if (paramLinkGeom != null) {
      preloadLinkGeometry = Boolean.valueOf(paramLinkGeom).booleanValue();
    }
    boolean preloadNodeGeometry = false;
    String paramNodeGeom = config.getInitParameter("preload_node_geometry");
    if (paramNodeGeom != null) {
      preloadNodeGeometry = Boolean.valueOf(paramNodeGeom).booleanValue();
    }

    // file directory and file name prefix
    String fileDirectory = config.getInitParameter("file_directory");
    // A missing or empty file_directory gives <root>/WEB-INF/data.
    if (fileDirectory == null || fileDirectory.equals("")) {
      fileDirectory = realPath + File.separator + "WEB-INF" + File.separator
          + "data";
    }
    String filePrefix = config.getInitParameter("file_prefix");
    // Only null is replaced here; an empty prefix is kept as the empty string.
    if (filePrefix == null) {
      filePrefix = "";
    }
    // Passed into the Engine constructor together with the flags read above.
    double nodeDistance = 10;

    // Start the engine
    Engine engine = new Engine(fileDirectory, filePrefix, nodeDistance,
        considerTurnRestrictions, preloadLinkGeometry, preloadNodeGeometry);

    // Add the engine to the servlet context
    getServletContext().setAttribute("engine", engine);

    // NDM: Show message on completion of startup
    logger.info("CH Server started!");
  }

  /**
   * Compares case-insensitively: "info" gives 4 and "Finest" gives 0. Null gives the default 7,
   * because equalsIgnoreCase returns false for a null argument.
   */
  protected static int stringToIntLogLevel(String logLevelStr) {
    int logLevel = 7;

    if ("FATAL".equalsIgnoreCase(logLevelStr)) logLevel = 9;
    else if ("ERROR".equalsIgnoreCase(logLevelStr))
      logLevel = 7;
    else if ("WARN".equalsIgnoreCase(logLevelStr))
      logLevel = 5;
    else if ("INFO".equalsIgnoreCase(logLevelStr))
      logLevel = 4;
    else if ("DEBUG".equalsIgnoreCase(logLevelStr))
      logLevel = 3;
    else if ("FINEST".equalsIgnoreCase(logLevelStr))
      logLevel = 0;

    return logLevel;
  }

  private class ServerStarter implements Runnable {

    private ServerStarter() {}

    public void run() {
      try {
        // Start the engine
        startup();
        System.out.println("*** NDM Contraction Hierarchy Server started. ***");
      } catch (Exception e) {
        System.out.println(e.getMessage());
        e.printStackTrace();
        System.out
            .println("!!! Warning: NDM Contraction Hierarchy Server was not started. !!!");
        System.out
            .println("!!! Check and reset Configuration Information  under [getConfiguration.jsp] !");
      }
    }

  }
}
