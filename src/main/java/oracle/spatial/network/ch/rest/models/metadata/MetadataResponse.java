/*
 * Response describing one network's metadata, with most of CreateNetworkRequest's fields plus some
 * additions. It adds a network version, separate node and link geometry flags in place of one
 * processGeometry flag, numThread, groupSize and an error text. All scalar fields are boxed, so
 * each stays null until set, and a partly filled response carries only what was set. There is no
 * password field, and each setter stores its value without checks.
 */
package oracle.spatial.network.ch.rest.models.metadata;

public class MetadataResponse {
   
    private String chName;
    private String networkName;
    private String networkVersion;
    
    private String jndiName;
    private String dbUser;
    
    /**
     * The is-named getters below return Boolean rather than boolean and can return null. Unboxing
     * an unset value in a condition throws NullPointerException.
     */
    private Boolean processNodeGeometries;
    private Boolean processLinkGeometries;
    private Boolean processTurnRestrictions;
    private Boolean usePartition;
    
    /**
     * Arrays are stored and returned by reference rather than copied, as in CreateNetworkRequest.
     */
    private String[] linkCostColumns;
    private String[] costUnits;
    private double[] costScaleFactors;
    
    private String[] booleanLinkUserDataColumns;
    private String[] byteLinkUserDataColumns;
    private String[] floatLinkUserDataColumns;
    private String[] intLinkUserDataColumns;
    private String[] shortLinkUserDataColumns;
    private String[] stringLinkUserDataColumns;
        
    /**
     * Declared Integer so they can be null, but the setters further down take int. Once set, they
     * cannot be put back to null through those setters.
     */
    private Integer numThread;
    private Integer groupSize;
    
    /**
     * Written only by setError; no other method here changes it.
     */
    private String error;

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public String getNetworkVersion() {
        return networkVersion;
    }

    public void setNetworkVersion(String networkVersion) {
        this.networkVersion = networkVersion;
    }

    public Boolean isProcessNodeGeometries() {
        return processNodeGeometries;
    }

    public void setProcessNodeGeometries(Boolean processNodeGeometries) {
        this.processNodeGeometries = processNodeGeometries;
    }

    public Boolean isProcessLinkGeometries() {
        return processLinkGeometries;
    }

    public void setProcessLinkGeometries(Boolean processLinkGeometries) {
        this.processLinkGeometries = processLinkGeometries;
    }

    public Boolean isProcessTurnRestrictions() {
        return processTurnRestrictions;
    }

    public void setProcessTurnRestrictions(Boolean processTurnRestrictions) {
        this.processTurnRestrictions = processTurnRestrictions;
    }

    public Boolean isUsePartition() {
        return usePartition;
    }

    /**
     * Writes the same field as setUsePartition below, so either name sets usePartition.
     */
    public void setUsePatition(Boolean usePartition) {
        this.usePartition = usePartition;
    }

    public void setUsePartition(Boolean usePartition) {
        this.usePartition = usePartition;
    }

    public String getJndiName() {
        return jndiName;
    }

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }
    
    public String getDbUser() {
        return dbUser;
    }

    public void setDbUser(String dbUser) {
        this.dbUser = dbUser;
    }
    
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
    
    public String getChName() {
        return chName;
    }

    public void setChName(String chName) {
        this.chName = chName;
    }
    
    public String[] getLinkCostColumns() {
        return linkCostColumns;
    }

    public void setLinkCostColumns(String[] linkCostColumns) {
        this.linkCostColumns = linkCostColumns;
    }

    public String[] getCostUnits() {
        return costUnits;
    }

    public void setCostUnits(String[] costUnits) {
        this.costUnits = costUnits;
    }

    public double[] getCostScaleFactors() {
        return costScaleFactors;
    }

    public void setCostScaleFactors(double[] costScaleFactors) {
        this.costScaleFactors = costScaleFactors;
    }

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

    public Integer getNumThread() {
        return numThread;
    }

    public Integer getGroupSize() {
        return groupSize;
    }

    /**
     * The int argument is boxed into the Integer field, and any int is accepted, including zero
     * and negatives.
     */
    public void setNumThread(int numThread) {
        this.numThread = numThread;
    }

    public void setGroupSize(int groupSize) {
        this.groupSize = groupSize;
    }
}
