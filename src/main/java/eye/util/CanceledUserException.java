package eye.util;

/**
 * Exception thrown by the user deliberately hitting cancel
 */
@SuppressWarnings("serial")
public class CanceledUserException extends UserException {
	/**
	 * Both constructors mark the exception as expected, the second through setExpected.
	 */
	public CanceledUserException(String msg) {
		super(msg, true);
	}
	public CanceledUserException(String msg, Throwable t) {
		super(msg, t);
		setExpected(true);
	}
}
