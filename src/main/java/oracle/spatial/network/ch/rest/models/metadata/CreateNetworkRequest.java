/*
 * Request body carrying the settings for building a network. It holds names, link cost columns
 * with units and scale factors, processing flags, database connection settings and link user-data
 * columns grouped by data type. Every field is a plain value or array stored by its own setter
 * without checks. Nothing here compares array lengths or requires any value; that is left to the
 * code that consumes the request.
 */
package oracle.spatial.network.ch.rest.models.metadata;

public class CreateNetworkRequest {

    private String chName;
    private String networkName;
    /**
     * Arrays are stored by reference, and the getters return the same array the setter received.
     * Changing that array afterwards therefore changes this request.
     */
    private String[] linkCostColumns;
    private String[] costUnits;
    private double[] costScaleFactors;

    /**
     * This flag has no initializer, so it defaults to false, the same value the two flags below
     * set explicitly.
     */
    private boolean processGeometry;
    private boolean processTurnRestrictions = false;
    private boolean usePartition = false;

    /**
     * Connection settings: a JNDI name, and a direct URL with user and password. This class does
     * not choose which of them are used.
     */
    private String jndiName;
    private String dbUrl;
    private String dbUser;
    /**
     * Kept as a plain String and returned by getDbPassword. MetadataResponse carries jndiName and
     * dbUser but has no password field.
     */
    private String dbPassword;

    /**
     * Link user-data column names, one array per data type; each stays null when the request omits
     * it.
     */
    private String[] booleanLinkUserDataColumns;
    private String[] byteLinkUserDataColumns;
    private String[] floatLinkUserDataColumns;
    private String[] intLinkUserDataColumns;
    private String[] shortLinkUserDataColumns;
    private String[] stringLinkUserDataColumns;

    public String[] getBooleanLinkUserDataColumns() {
        return booleanLinkUserDataColumns;
    }

    public void setBooleanLinkUserDataColumns(String[] booleanLinkUserDataColumns) {
        this.booleanLinkUserDataColumns = booleanLinkUserDataColumns;
    }

    public String[] getByteLinkUserDataColumns() {
        return byteLinkUserDataColumns;
    }

    public void setByteLinkUserDataColumns(String[] byteLinkUserDataColumns) {
        this.byteLinkUserDataColumns = byteLinkUserDataColumns;
    }

    public String[] getFloatLinkUserDataColumns() {
        return floatLinkUserDataColumns;
    }

    public void setFloatLinkUserDataColumns(String[] floatLinkUserDataColumns) {
        this.floatLinkUserDataColumns = floatLinkUserDataColumns;
    }

    public String[] getIntLinkUserDataColumns() {
        return intLinkUserDataColumns;
    }

    public void setIntLinkUserDataColumns(String[] intLinkUserDataColumns) {
        this.intLinkUserDataColumns = intLinkUserDataColumns;
    }

    public String[] getShortLinkUserDataColumns() {
        return shortLinkUserDataColumns;
    }

    public void setShortLinkUserDataColumns(String[] shortLinkUserDataColumns) {
        this.shortLinkUserDataColumns = shortLinkUserDataColumns;
    }

    public String[] getStringLinkUserDataColumns() {
        return stringLinkUserDataColumns;
    }

    public void setStringLinkUserDataColumns(String[] stringLinkUserDataColumns) {
        this.stringLinkUserDataColumns = stringLinkUserDataColumns;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public String[] getLinkCostColumns() {
        return linkCostColumns;
    }

    public void setLinkCostColumns(String[] linkCostColumns) {
        this.linkCostColumns = linkCostColumns;
    }

    public String[] getCostUnits() {
        return this.costUnits;
    }

    public void setCostUnits(String[] costUnits) {
        this.costUnits = costUnits;
    }

    public double[] getCostScaleFactors() {
        return this.costScaleFactors;
    }

    public void setCostScaleFactors(double[] costScaleFactors) {
        this.costScaleFactors = costScaleFactors;
    }

    public String getJndiName() {
        return jndiName;
    }

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }

    public String getDbUrl() {
        return dbUrl;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    public String getDbUser() {
        return dbUser;
    }

    public void setDbUser(String dbUser) {
        this.dbUser = dbUser;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    public String getChName() {
        return chName;
    }

    public void setChName(String chName) {
        this.chName = chName;
    }

    /**
     * These getters use the is prefix and return primitives, so an unset flag reads as false.
     */
    public boolean isProcessTurnRestrictions() {
        return processTurnRestrictions;
    }

    public void setProcessTurnRestrictions(boolean processTurnRestrictions) {
        this.processTurnRestrictions = processTurnRestrictions;
    }

    public boolean isProcessGeometry() {
        return processGeometry;
    }

    public void setProcessGeometry(boolean processGeometry) {
        this.processGeometry = processGeometry;
    }

    public boolean isUsePartition() {
        return usePartition;
    }

    public void setUsePartition(boolean usePartition) {
        this.usePartition = usePartition;
    }

}
