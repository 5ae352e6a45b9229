/*
 * Ties the analysis engine to the web application's life cycle: startup creates it from the
 * deployment's real path and configuration, and shutdown stops its worker pool.
 */
package oracle.spatial.network.ch.rest.engine;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Configure Contraction Hierarchies Analysis Engine's environment at launch
 */
public class CHServletContextListener implements ServletContextListener {

    @Override
    public void contextDestroyed(ServletContextEvent event) {
    	AnalysisEngine.shutdown();
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext ctx = sce.getServletContext();

        String ctxPath = ctx.getRealPath("/");
		// AnalysisEngine appends WEB-INF/... directly to this path, so it must end with a slash.
		if (ctxPath.charAt(ctxPath.length() - 1) != '/') {
			ctxPath = ctxPath + "/";
		}

        Configuration config = new Configuration(ctxPath);
        // Initialize Analysis Engine
        new AnalysisEngine(config, ctxPath);
    }

}
