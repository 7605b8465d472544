/*
 * A UserException that is never expected, so it reports at SEVERE.
 */
package eye.util;

public class ValidationException extends UserException {
  public ValidationException(String message) {
    super(message, false);
  }
}
