/*
 * Names four network states; reordering them changes every ordinal() value.
 */
package oracle.spatial.network.ch.rest.models;

public enum Status {
    Building,
    Loaded,
    Failed,
    ReadyToLoad
}
