package oracle.spatial.network.analysis;

import oracle.spatial.network.util.IntRange;

/**
 * Validates paths.
 */
public interface PathValidator {

  /**
   * Returns whether the specified path is valid.
   */
  public boolean isValid(Path path);

  /**
   * Returns the invalid path/subpath.
   */
  public IntRange[] getInvalidPathSegments(Path path);

}
