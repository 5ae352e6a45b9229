package oracle.spatial.network.analysis;

/**
 * The direction of an analysis: FORWARD searches from the start points, BACKWARD towards them.
 */
public enum Direction {
    FORWARD, BACKWARD;

    public Direction getReverseDirection() {
        return this == FORWARD ? BACKWARD : FORWARD;
    }
}
