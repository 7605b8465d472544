/*
 * Single boolean test on an item of type T.
 */
package eye.util.charactoristic;

public interface Lambda<T> {
  boolean apply(T item);
}
