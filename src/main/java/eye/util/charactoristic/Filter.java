package eye.util.charactoristic;

/**
 * Allow inclusion or exclusion of item in a list or collection
 */
public interface Filter<N> {
  /**
   * Return true to keep the item, false to drop it.
   */
  boolean include(N item);
}
