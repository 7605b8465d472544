package eye.vodel.term;

import eye.util.DataEntryException;

/**
 * A parsing error which indicates the given text is not correct user syntax.
 */
public class UserParseException extends DataEntryException {

	public UserParseException(String message) {
		super(message);
	}

	/**
	 * The underlying failure is kept as the cause.
	 */
	public UserParseException(String string, Throwable e) {
		super(string, e);
	}

}
