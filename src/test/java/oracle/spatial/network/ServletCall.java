/*
 * Runs an HttpServlet in tests without a container. init gives the servlet a config and a context
 * built as dynamic proxies, and each instance then describes one POST request by path info,
 * parameters and an optional JSON body. post builds request and response proxies over that state,
 * calls service, and records the status and the written text in the public fields. init must have
 * run on the servlet before post is called, and calling post twice on one instance appends both
 * answers to the same body.
 */
package oracle.spatial.network;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Calls a servlet as a container does, with a request of parameters or a JSON body, and keeps
 * the status and the text it answers.
 */
public final class ServletCall {

    /**
     * Stays 200 unless the servlet calls setStatus or sendError.
     */
    public int status = HttpServletResponse.SC_OK;
    /**
     * Receives both the writer output and any message passed to sendError, in the order they
     * arrive.
     */
    public final StringWriter body = new StringWriter();

    private final Map<String, String[]> parameters = new HashMap<String, String[]>();
    private String pathInfo;
    /**
     * Empty means no body: getContentType then answers null and getReader gives a reader with
     * nothing to read.
     */
    private String json = "";

    /** The init-params; the context reports the server of mvn jetty:run. */
    public static void init(HttpServlet servlet, String... initParams) throws Exception {
        // Backs getAttribute and setAttribute, so an attribute the servlet stores during init can
        // be read back from the same context later.
        Map<String, Object> attributes = new HashMap<String, Object>();
        ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletCall.class.getClassLoader(),
                new Class<?>[] { ServletContext.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getServerInfo":
                        return "jetty/9.4.53.v20231009";
                    // Every real path maps to the web application source directory, whatever path
                    // is asked for; it is relative, so it resolves against the working directory.
                    case "getRealPath":
                        return "src/main/webapp/";
                    case "getAttribute":
                        return attributes.get(args[0]);
                    case "setAttribute":
                        return attributes.put((String) args[0], args[1]);
                    default:
                        return null;
                    }
                });
        servlet.init((ServletConfig) Proxy.newProxyInstance(ServletCall.class.getClassLoader(),
                new Class<?>[] { ServletConfig.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getServletContext":
                        return context;
                    case "getInitParameter":
                        // initParams alternate name and value, e.g. init(servlet, "a", "1")
                        // answers "1" for a; an unknown name gives null.
                        for (int i = 0; i < initParams.length; i += 2) {
                            if (initParams[i].equals(args[0])) {
                                return initParams[i + 1];
                            }
                        }
                        return null;
                    default:
                        return null;
                    }
                }));
    }

    public ServletCall(String pathInfo) {
        this.pathInfo = pathInfo;
    }

    /**
     * Replaces any earlier values under the same name.
     */
    public ServletCall param(String name, String... values) {
        parameters.put(name, values);
        return this;
    }

    /** Sends a JSON body with content type application/json. */
    public ServletCall json(String json) {
        this.json = json;
        return this;
    }

    public ServletCall post(HttpServlet servlet) throws Exception {
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getMethod":
                        return "POST";
                    case "getPathInfo":
                        return pathInfo;
                    case "getParameter":
                        // Only the first value is returned, as the servlet API does for
                        // getParameter.
                        return parameters.containsKey(args[0]) ? parameters.get(args[0])[0] : null;
                    case "getParameterValues":
                        return parameters.get(args[0]);
                    case "getReader":
                        return new BufferedReader(new StringReader(json));
                    case "getContentType":
                        return json.isEmpty() ? null : "application/json";
                    case "getLocalName":
                        return "localhost";
                    case "getLocalPort":
                        return 8080;
                    case "getProtocol":
                        return "HTTP/1.1";
                    default:
                        // A proxy can't return null for a primitive boolean, so methods such as
                        // isSecure answer false; every other unhandled method answers null.
                        return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        // The writer and sendError both write into body, so the order of the output is kept.
        PrintWriter writer = new PrintWriter(body);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "setStatus":
                    case "sendError":
                        // setStatus and sendError both carry the code first; a message passed as
                        // the second argument is appended to body.
                        status = (Integer) args[0];
                        if (args.length > 1) {
                            body.write(String.valueOf(args[1]));
                        }
                        return null;
                    case "getWriter":
                        return writer;
                    default:
                        return null;
                    }
                });
        servlet.service(request, response);
        // Flushing moves text held in the PrintWriter into body before the caller reads it.
        writer.flush();
        return this;
    }

    @Override
    public String toString() {
        // Gives the answer text, so a call can be compared or parsed directly.
        return body.toString();
    }
}
