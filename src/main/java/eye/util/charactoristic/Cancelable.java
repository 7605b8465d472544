/*
 * Declares a single no-argument cancel() method with no result.
 */
package eye.util.charactoristic;

public interface Cancelable {
  void cancel();
}
