/*
 * Reads the routing service's settings from an XML file: whether to load the sample network, the
 * log level, a geocoder URL and a root data directory. Defaults in the field initializers stay in
 * effect for any element the file lacks, and for every field when the file cannot be opened or
 * parsed. The path-based constructor opens the file, hands the stream to loadConfigQuiet, which
 * passes it to loadConfig, then closes it and sets up global logging. The stream-based constructor
 * only loads values and does no logging setup. Log levels are held as integers and mapped to and
 * from level names by the getter and setter.
 */
package oracle.spatial.network.ch.rest.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.util.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class Configuration {
    private static Logger logger = Logger.getLogger(Configuration.class.getName());
    /**
     * Starts at 9, which getLogLevel reports as "FATAL", until config.xml supplies a logLevel
     * element.
     */
    private int logLevel = 9;
    private String defaultNetworkName = "OSM_NY";
    /**
     * Stays null unless the file has a rootDataDirectory element; it then holds verifyDirectory's
     * result, which can be null or "INVALID".
     */
    private String dataDirectory = null;
    private boolean loadDefaultNetwork = true;
    private String geocoderUrl = "";

    /**
     * contextPath is joined to "WEB-INF/..." without a separator, so it must already end with one;
     * for example "/app/" gives "/app/WEB-INF/config/config.xml".
     */
    public Configuration(String contextPath) {
        String configXmlFileName = contextPath + "WEB-INF/config/config.xml";
        InputStream configXMLFile = null;
        try {
            configXMLFile = new FileInputStream(configXmlFileName);
            logger.info("Loading configuration file under WEB-INF/config/config.xml");
        } catch (Exception e) {
            // Any failure to open leaves configXMLFile null, which loadConfigQuiet treats as a
            // request for the defaults.
            logger.info("Cannot find chrest configuration file under WEB-INF/config/config.xml");
        }
        try {
            loadConfigQuiet(configXMLFile);
        } finally {
            if (configXMLFile != null) {
                try {
                    configXMLFile.close();
                } catch (IOException e) {
                    // ignore close failure
                }
            }
        }
        // Runs after loading so that a logLevel read from config.xml is the level applied to the
        // global logger.
        setLogging(contextPath, logLevel);
    }

    /**
     * The caller keeps ownership of configStream: it is read here but not closed, and logging is
     * not configured.
     */
    public Configuration(InputStream configStream) {
        loadConfigQuiet(configStream);
    }

    /**
     * Sends global log output to admin/log/server.log under contextPath; for "/app/" the path is
     * "/app//admin/log/server.log".
     */
    private void setLogging(String contextPath, int level) {
        // configure logging
        String logPath = contextPath + "/admin" + File.separator + "log" + File.separator + "server.log";
        try {
            Logger.addGlobalOutputStream(new PrintStream(new FileOutputStream(logPath)));
        }
        catch (Exception ex) {
            // Fail silently if can't open log file
        }
        // The level and flags are applied even when the log file could not be opened, so logging
        // still works through the existing outputs.
        Logger.setGlobalLevel(level);
        Logger.setGlobalFlags(2);
    }

    private void loadConfigQuiet(InputStream configXMLFile) {
        // A null stream is expected when the file is missing and leaves every field at its
        // default.
        if (configXMLFile == null) {
            logger.info("Default configuration is used.");
            return;
        }
        loadConfig(configXMLFile);
    }

    private void loadConfig(InputStream configXMLFile){

        DocumentBuilderFactory documentBuilderFactory = XMLUtility.getDocumentBuilderFactory();
        DocumentBuilder documentBuilder = null;
        Document document = null;
        // Whitespace-only text between elements is dropped, so it cannot interfere with the
        // element values read below.
        documentBuilderFactory.setIgnoringElementContentWhitespace(true);
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            document = documentBuilder.parse(configXMLFile);
            Element rootElement = document.getDocumentElement();
            String value = null;

            // Each element is optional; an absent element leaves its field unchanged, and the four
            // are read independently of each other's order in the file.
            if ((value=XMLUtility.getFirstChildElementValue(rootElement, null, "loadSampleNetwork"))!=null)
                setLoadDefaultNetwork(value);

            if ((value=XMLUtility.getFirstChildElementValue(rootElement, null, "logLevel"))!=null)
                setLogLevel(value);

            if ((value=XMLUtility.getFirstChildElementValue(rootElement, null, "geocoderUrl"))!=null)
                setGeocoderUrl(value);

            if ((value=XMLUtility.getFirstChildElementValue(rootElement, null, "rootDataDirectory"))!=null)
                setDataDirectory(verifyDirectory(value));
            
        } catch (SAXException parseException){
        	// The document is parsed before any setter runs, so a parse failure here leaves every
        	// field at its default; any SAXException, not only a doctype, produces this message.
        	logger.error("DTDs (doctypes) are disallowed in the Configuration XML.");
        }
        catch (ParserConfigurationException | IOException ex) {
        	logger.error("Unable to read the configuration file.");
        }
    }

    /**
     * Returns null for null or empty input, "INVALID" for a name with a rejected character, and
     * otherwise the path with exactly one trailing slash: "data" becomes "data/".
     */
    private String verifyDirectory(String direcotry){
        if(direcotry == null || direcotry.length()==0)
            return null;

        // reject control characters and the symbols `, ?, *, <, >, |, ", :
        String regex = ".*[\n\r\t\0\f`?*\\<>|\":].*";
        // Callers get the text "INVALID" instead of an exception, and it is stored as the data
        // directory.
        if (direcotry.matches(regex)) //reg for symbols
            return "INVALID";

        String directory;
        if(direcotry.charAt(direcotry.length()-1)!='/')
            directory = direcotry + "/";
        else{
            // Collapses repeated trailing slashes: for "abc///" index starts at 5, steps down to 3
            // where the character before is 'c', and substring(0, 4) gives "abc/".
            int index = direcotry.length()-1;
            // The index > 1 bound stops before the first two characters, so "/" and "//" are
            // returned unchanged.
            while (index > 1 && direcotry.charAt(index-1) == '/')
                index--;
            directory=direcotry.substring(0, index+1);
        }
        return directory;
    }

    /**
     * @return the defaultNetworkName
     */
    public String getDefaultNetworkName() {
        return defaultNetworkName;
    }

    /**
     * @param defaultNetworkName the defaultNetworkName to set
     */
    public void setDefaultNetworkName(String defaultNetworkName) {
        this.defaultNetworkName = defaultNetworkName;
    }
    
    public boolean loadDefaultNetwork() {
        return loadDefaultNetwork;
    }

    /**
     * @param value the loadDefaultNetwork flag as text
     */
    public void setLoadDefaultNetwork(String value) {
        // Boolean.parseBoolean yields true only for "true" in any letter case; null, "yes" or "1"
        // all give false.
        this.loadDefaultNetwork = Boolean.parseBoolean(value);
    }
    
    public void setLoadDefaultNetwork(boolean value) {
        this.loadDefaultNetwork = value;
    }

    /**
     * @return the logLevel
     */
    public String getLogLevel() {
        // Reverses setLogLevel's mapping; 4, the value for unrecognized names, and any other
        // unlisted number report as "INFO".
        if (logLevel == 9)
            return "FATAL";
        else if (logLevel == 7)
            return "ERROR";
        else if (logLevel == 5)
            return "WARN";
        else if (logLevel == 3)
            return "DEBUG";
        else if (logLevel == 0)
            return "FINEST";
        else
            return "INFO";
    }
    
    /**
     * Raw number passed to Logger.setGlobalLevel; higher values are the more severe names (FINEST
     * 0 up to FATAL 9).
     */
    public int getLogLevelInt() {
        return logLevel;
    }

    /**
     * @param logLevel the logLevel to set
     */
    public void setLogLevel(String logLevel) {

        // Matching ignores case, so "warn" gives 5; null, "INFO" or any other text gives 4.
        if ("FATAL".equalsIgnoreCase(logLevel))
            this.logLevel = 9;
        else if ("ERROR".equalsIgnoreCase(logLevel))
            this.logLevel = 7;
        else if ("WARN".equalsIgnoreCase(logLevel))
            this.logLevel = 5;
        else if ("DEBUG".equalsIgnoreCase(logLevel))
            this.logLevel = 3;
        else if ("FINEST".equalsIgnoreCase(logLevel))
            this.logLevel = 0;
        else
            this.logLevel = 4;
    }

    /**
     * @return the geocoderUrl
     */
    public String getGeocoderUrl() {
        return geocoderUrl;
    }

    /**
     * @param geocoderUrl the geocoderUrl to set
     */
    public void setGeocoderUrl(String geocoderUrl) {
        this.geocoderUrl = geocoderUrl;
    }

    /**
     * @return the dataDirectory
     */
    public String getDataDirectory() {
        return dataDirectory;
    }

    /**
     * @param dataDirectory the dataDirectory to set
     */
    public void setDataDirectory(String dataDirectory) {
        this.dataDirectory = dataDirectory;
    }
}
