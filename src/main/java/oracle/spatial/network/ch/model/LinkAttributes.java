/*
 * Adds cost and link id setters to the LinkAttributesReader view.
 */
package oracle.spatial.network.ch.model;

public interface LinkAttributes extends LinkAttributesReader
{
    public void setCost(int cost);
    public void setLinkId(int linkId);
}
