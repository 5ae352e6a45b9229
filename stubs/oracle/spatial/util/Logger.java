/* Stand-in for the vendor's oracle.spatial.util.Logger: a small leveled logger with one
 * process-wide level and output list, written for this project. */
package oracle.spatial.util;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Levels: FINEST 0, DEBUG 3, INFO 4, WARN 5, ERROR 7, FATAL 9. A message of level L is written
 * when L >= the global level (default ERROR), to stderr and to every stream added with
 * addGlobalOutputStream. Global flag 2 prefixes each line with a timestamp.
 */
public class Logger {

    private static final int FINEST = 0;
    private static final int DEBUG = 3;
    private static final int INFO = 4;
    private static final int WARN = 5;
    private static final int ERROR = 7;

    private static final int FLAG_TIMESTAMP = 2;

    private static volatile int globalLevel = ERROR;
    private static volatile int globalFlags = 0;
    private static final List<PrintStream> outputs = new CopyOnWriteArrayList<>();
    private static final Map<String, Logger> loggers = new ConcurrentHashMap<>();

    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(String name) {
        String key = name == null ? "" : name;
        return loggers.computeIfAbsent(key, Logger::new);
    }

    public static void addGlobalOutputStream(PrintStream out) {
        if (out != null) {
            outputs.add(out);
        }
    }

    public static void setGlobalLevel(int level) {
        globalLevel = level;
    }

    public static int getGlobalLevel() {
        return globalLevel;
    }

    public static void setGlobalFlags(int flags) {
        globalFlags = flags;
    }

    /** The effective level of this logger, which is the global level. */
    public int getLevel() {
        return globalLevel;
    }

    public void finest(Object message) {
        log(FINEST, "FINEST", message);
    }

    public void debug(Object message) {
        log(DEBUG, "DEBUG", message);
    }

    public void debug(String message, String className, String methodName) {
        if (DEBUG >= globalLevel) {
            log(DEBUG, "DEBUG", className + "." + methodName + ": " + message);
        }
    }

    public void info(Object message) {
        log(INFO, "INFO", message);
    }

    public void warn(Object message) {
        log(WARN, "WARN", message);
    }

    public void error(Object message) {
        log(ERROR, "ERROR", message);
    }

    private void log(int level, String levelName, Object message) {
        if (level < globalLevel) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        if ((globalFlags & FLAG_TIMESTAMP) != 0) {
            sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())).append(' ');
        }
        sb.append(levelName).append(' ').append(name).append(": ").append(message);
        String line = sb.toString();
        Throwable t = message instanceof Throwable ? (Throwable) message : null;
        write(System.err, line, t);
        for (PrintStream out : outputs) {
            write(out, line, t);
        }
    }

    private static void write(PrintStream out, String line, Throwable t) {
        synchronized (out) {
            out.println(line);
            if (t != null) {
                t.printStackTrace(out);
            }
            out.flush();
        }
    }
}
