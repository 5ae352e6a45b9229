/*
 * Holds descriptive data about a network: its name, source and processor version strings, node and
 * link counts, cost units, and the names of cost and user-data columns. readNetworkInfo fills one
 * from a properties stream by reflection. For each public setter it derives a key from the
 * setter's name and, when that key is present, converts the text to the setter's parameter type.
 * The private and protected helpers build and split string arrays.
 */
package oracle.spatial.network.ch.model;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Properties;

import oracle.spatial.network.analysis.NetworkAccessException;

public class NetworkInfo {
    private String networkName;

    private String dataSourceVersion;

    private String dataProcessorVersion;

    private boolean directed;

    private int numNodes;

    private int numLinks;

    private String primaryCostUnit;

    private String[] secondaryCostUnits;

    private String[] secondaryNodeCostColumns;

    private String[] secondaryLinkCostColumns;

    private String[] floatNodeUserDataColumns;

    private String[] floatLinkUserDataColumns;

    private String[] intNodeUserDataColumns;

    private String[] intLinkUserDataColumns;

    private String[] stringNodeUserDataColumns;

    private String[] stringLinkUserDataColumns;

    /**
     * Puts a non-blank prefix in front: prefix "a" with {"b","c"} gives {"a","b","c"}, and with a
     * null or empty array it gives {"a"}. A null or blank prefix returns arr itself, not a copy.
     */
    private static String[] concatenate(String prefix, String[] arr) {
        String[] res = null;
        if (prefix != null && prefix.trim().length() != 0) {
            if (arr == null || arr.length == 0) {
                res = new String[]{prefix};
            } else {
                res = new String[arr.length + 1];
                res[0] = prefix;
                System.arraycopy(arr, 0, res, 1, arr.length);
            }
        } else
            res = arr;

        return res;
    }

    private static String[] clip(String[] origin, int start, int length) {
        String[] res = null;
        if (origin != null && origin.length > start && length > start) {
            res = new String[origin.length - start];
            System.arraycopy(origin, start, res, 1, length);
        }

        return res;
    }

    public String getNetworkName() {
        return networkName;
    }


    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }


    public String getDataSourceVersion() {
        return dataSourceVersion;
    }


    public void setDataSourceVersion(String dataSourceVersion) {
        this.dataSourceVersion = dataSourceVersion;
    }


    public String getDataProcessorVersion() {
        return dataProcessorVersion;
    }


    public void setDataProcessorVersion(String dataProcessorVersion) {
        this.dataProcessorVersion = dataProcessorVersion;
    }


    public int getNumNodes() {
        return numNodes;
    }


    public void setNumNodes(int numNodes) {
        this.numNodes = numNodes;
    }


    public int getNumLinks() {
        return numLinks;
    }


    public void setNumLinks(int numLinks) {
        this.numLinks = numLinks;
    }


    public String getPrimaryCostUnit() {
        return primaryCostUnit;
    }


    public void setPrimaryCostUnit(String primaryCostUnit) {
        this.primaryCostUnit = primaryCostUnit;
    }


    public String[] getSecondaryCostUnits() {
        return secondaryCostUnits;
    }


    public void setSecondaryCostUnits(String[] secondaryCostUnits) {
        this.secondaryCostUnits = secondaryCostUnits;
    }


    /**
     * Reads the key "costUnits" that the preprocessor writes: the primary unit, then the
     * secondary units in cost index order.
     */
    public void setCostUnits(String[] costUnits) {
        // An empty array throws ArrayIndexOutOfBoundsException, and a one-element array leaves the
        // secondary units empty.
        this.primaryCostUnit = costUnits[0];
        this.secondaryCostUnits = Arrays.copyOfRange(costUnits, 1, costUnits.length);
    }


    public String[] getSecondaryNodeCostColumns() {
        return secondaryNodeCostColumns;
    }


    public void setSecondaryNodeCostColumns(String[] secondaryNodeCostColumns) {
        this.secondaryNodeCostColumns = secondaryNodeCostColumns;
    }


    public String[] getSecondaryLinkCostColumns() {
        return secondaryLinkCostColumns;
    }


    public void setSecondaryLinkCostColumns(String[] secondaryLinkCostColumns) {
        this.secondaryLinkCostColumns = secondaryLinkCostColumns;
    }


    public String[] getFloatNodeUserDataColumns() {
        return floatNodeUserDataColumns;
    }


    public void setFloatNodeUserDataColumns(String[] floatNodeUserDataColumns) {
        this.floatNodeUserDataColumns = floatNodeUserDataColumns;
    }


    public String[] getFloatLinkUserDataColumns() {
        return floatLinkUserDataColumns;
    }


    public void setFloatLinkUserDataColumns(String[] floatLinkUserDataColumns) {
        this.floatLinkUserDataColumns = floatLinkUserDataColumns;
    }


    public String[] getIntNodeUserDataColumns() {
        return intNodeUserDataColumns;
    }


    public void setIntNodeUserDataColumns(String[] intNodeUserDataColumns) {
        this.intNodeUserDataColumns = intNodeUserDataColumns;
    }


    public String[] getIntLinkUserDataColumns() {
        return intLinkUserDataColumns;
    }


    public void setIntLinkUserDataColumns(String[] intLinkUserDataColumns) {
        this.intLinkUserDataColumns = intLinkUserDataColumns;
    }


    public String[] getStringNodeUserDataColumns() {
        return stringNodeUserDataColumns;
    }


    public void setStringNodeUserDataColumns(String[] stringNodeUserDataColumns) {
        this.stringNodeUserDataColumns = stringNodeUserDataColumns;
    }


    public String[] getStringLinkUserDataColumns() {
        return stringLinkUserDataColumns;
    }


    public void setStringLinkUserDataColumns(String[] stringLinkUserDataColumns) {
        this.stringLinkUserDataColumns = stringLinkUserDataColumns;
    }

    /**
     * Splits on commas without trimming; null stays null.
     */
    private static String[] parseStringArray(String arr) {
        if (arr == null) {
            return null;
        } else {
            return arr.split(",");
        }
    }

    public static NetworkInfo readNetworkInfo(InputStream inputStream) throws NetworkAccessException {
        try {
            NetworkInfo networkInfo = new NetworkInfo();
            // getMethods returns public methods, inherited ones included, in no particular order.
            // When keys for both costUnits and secondaryCostUnits are present, whichever setter
            // runs last decides the secondary units.
            Method[] methods = networkInfo.getClass().getMethods();
            Properties properties = new Properties();
            properties.load(inputStream);
            Class<?>[] paramTypes;
            Class<?> paramType;
            for (Method m : methods) {
                String name = m.getName();

                if (name.startsWith("set")) {
                    // The key is the setter name without "set" and with its first letter
                    // lowercased: setNumNodes reads numNodes, and setCostUnits reads costUnits.
                    String property = name.substring(3);
                    String value = properties.getProperty(property.substring(0, 1)
                            .toLowerCase() + property.substring(1));

                    if (value != null) // Found property
                    {

                        paramTypes = m.getParameterTypes();
                        // Setters that take no parameter are skipped.
                        if (paramTypes == null || paramTypes.length == 0)
                            continue;

                        paramType = paramTypes[0];

                        // Only String, String[] and int parameters are filled; keys for setters of
                        // any other type are ignored.
                        if (paramType == String.class) {
                            m.invoke(networkInfo, value);
                        } else if (paramType == String[].class) {
                            String values[] = stringToStringArray(value);
                            // The cast to Object passes the array as a single argument instead of
                            // spreading it as varargs.
                            m.invoke(networkInfo, (Object) values);
                        } else if (paramType == int.class) {
                            // Text that is not an int throws NumberFormatException, which the
                            // catch below wraps like any reflection or I/O failure.
                            int values = Integer.valueOf(value);
                            m.invoke(networkInfo, values);
                        }
                    }
                }
            }

            return networkInfo;
        } catch (Exception e) {
            throw new NetworkAccessException(e);
        }
    }

    /**
     * Each comma-separated piece must parse as an int with no surrounding spaces, or
     * NumberFormatException propagates.
     */
    protected static int[] stringToIntArray(String str) {
        String[] temp = str.split(",");
        int[] res = new int[temp.length];
        for (int i = 0; i < temp.length; i++)
            res[i] = Integer.parseInt(temp[i]);
        return res;
    }

    /**
     * String.split drops trailing empty pieces, so "a,b," gives two elements.
     */
    protected static String[] stringToStringArray(String str) {
        return str.split(",");
    }

}
