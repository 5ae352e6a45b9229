package oracle.spatial.network.ch.rest.utls;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * <P>
 * The class stores the contraction hierarchy network data
 * </P>
 */
public class ChData {

  // Instance variables
  private String chName;
  private String networkName;
  private String directory;
  private String date;
  private String info;

  /**
   * Constructor
   * 
   * @param file
   *          the file to get the data from
   */
  public ChData(File file) {
    this.chName = file.getName();
    this.directory = file.getAbsolutePath();
    this.date = new SimpleDateFormat("yyyy-MM-dd HH:mm")
        .format(file.lastModified());
    this.info = this.readProperties();
  }

  /**
   * Constructor
   * 
   * @param name
   *          the name of the spatial entity
   * @param directory
   *          the directory the hierarchy is persisted to
   */
  public ChData(String name, String directory) {
    this.setChName(name);
    this.directory = directory;
    Timestamp now = new Timestamp(System.currentTimeMillis());
    Date date = new Date();
    date.setTime(now.getTime());
    this
        .setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date));
    this.info = this.readProperties();
  }

  /**
   * Reads the properties for each hierarchy
   * 
   * @return the hierarchy properties to be displayed in HTML
   */
  private String readProperties() {

    Properties prop = new Properties();
    StringBuilder builder = new StringBuilder();

    try (FileInputStream in = new FileInputStream(this.directory + "/build.properties")) {
      prop.load(in);
      this.propertiesToHTML(prop, builder);

      // Set remaining fields include network name if it is reachable
      if (prop.getProperty("networkName") != null) {
        this.setNetworkName(prop.getProperty("networkName"));
      }

    } catch (IOException ex) {
      ex.printStackTrace();
    }

    return builder.toString();
  }

  /**
   * Converts the properties into an HTML representation
   * 
   * @param prop
   *          the properties container
   * @param builder
   *          contains the HTML representation of the properties
   */
  private void propertiesToHTML(Properties prop,
      StringBuilder builder) {
    String key;
    String value;
    builder.append("<ul>");
    Set<String> keys = prop.stringPropertyNames();
    for (Iterator<String> it = keys.iterator(); it.hasNext();) {
      key = it.next();
      value = prop.getProperty(key);
      builder.append("<li>" + key + ": " + value + "</li>");
    }
    builder.append("</ul>");
  }

  /**
   * @return the name
   */
  public String getNetworkName() {
    return this.networkName;
  }

  /**
   * @param name
   *          the name to set
   */
  public void setNetworkName(String name) {
    this.networkName = name;
  }

  /**
   * @return the directory
   */
  public String getDirectory() {
    return this.directory;
  }

  /**
   * @param directory
   *          the directory to set
   */
  public void setDirectory(String directory) {
    this.directory = directory;
  }

  /**
   * @return the date
   */
  public String getDate() {
    return this.date;
  }

  /**
   * @param date
   *          the date to set
   */
  public void setDate(String date) {
    this.date = date;
  }

  /**
   * @return the info
   */
  public String getInfo() {
    return this.info;
  }

  /**
   * @param info
   *          the info to set
   */
  public void setInfo(String info) {
    this.info = info;
  }

  /**
   * @return the name
   */
  public String getChName() {
    return this.chName;
  }

  /**
   * @param name
   *          the name to set
   */
  public void setChName(String name) {
    this.chName = name;
  }
}
