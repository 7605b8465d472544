package eye.util.charactoristic;

/**
 * Converts a V into a T; see the transform contract below.
 */
public interface Transformable<T, V> {

  /**
   * Transform a value of arbitrary type V into a value of type T. This should
   * only be used to adapt on type to another, but not to perform arbitrary
   * logic, they should be done in <code>Function</code> instead
   */
  T transform(V value);
}
