/*
 * A UserException whose one-argument constructor marks the error as expected.
 */
package eye.util;

public class UserExceptionWithOk extends UserException {
  public UserExceptionWithOk(String message) {
    this(message, true);
  }

  public UserExceptionWithOk(String message, boolean expected) {
    super(message, expected);
  }
}
