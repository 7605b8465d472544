/*
 * Generic accessor that exposes an object's source value of type T.
 */
package eye.util.charactoristic;

public interface HasDataSource<T> {
  T getSource();
}
