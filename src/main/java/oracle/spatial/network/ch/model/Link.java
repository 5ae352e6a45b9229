/*
 * Link type that adds no members to LinkAttributes.
 */
package oracle.spatial.network.ch.model;

public interface Link extends LinkAttributes
{
}
