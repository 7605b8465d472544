/*
 * Carries a user-facing message plus a logging Level, where a null level marks the error as
 * expected. The boolean constructors and setExpected map expected to null and unexpected to
 * SEVERE. The static helpers let a catch block pass an expected UserException through unchanged
 * and handle everything else itself.
 */
package eye.util;

import java.util.logging.Level;

public class UserException extends RuntimeException {
  private Level reportLevel;

  public UserException(String message, boolean expected) {
    super(message);
    setExpected(expected);
  }

  public UserException(String message, Level reportLevel) {
    super(message);
    this.reportLevel = reportLevel;
  }

  public UserException(String message, Throwable throwable) {
    this(message, throwable, false);
  }

  public UserException(String message, Throwable throwable, boolean expected) {
    super(message, throwable);
    setExpected(expected);
  }

  public UserException(String message, Throwable throwable, Level reportLevel) {
    super(message, throwable);
    this.reportLevel = reportLevel;
  }

  public static boolean isExpected(Throwable e) {
    return e instanceof UserException && ((UserException) e).isExpected();
  }

  public static void rethrowIfExpected(Throwable e) {
    if (isExpected(e)) {
      throw (UserException) e;
    }
  }

  public boolean isExpected() {
    return reportLevel == null;
  }

  /**
   * Only these two levels come from the boolean form; any other level needs the Level
   * constructors, and any non-null level counts as unexpected.
   */
  public void setExpected(boolean expected) {
    if (expected) {
      reportLevel = null;
    } else {
      reportLevel = Level.SEVERE;
    }
  }
}
