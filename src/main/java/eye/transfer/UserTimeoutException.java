/*
 * Reports a timeout as a UserException, passing either an expected-flag or a cause to the parent
 * constructor.
 */
package eye.transfer;

import eye.util.UserException;

public class UserTimeoutException extends UserException {
	
	public UserTimeoutException(String message, boolean wasExpected) {
		super(message, wasExpected);
	}
	public UserTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}

}
