/*
 * Declares one no-argument, void validate() method for implementers.
 */
package eye.util;

public interface Validatable {

  void validate();
}
