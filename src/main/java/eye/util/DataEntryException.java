package eye.util;

/**
 * Any error relating to information present in the software that was entered by a user
 */
@SuppressWarnings("serial")
public class DataEntryException extends UserException {
	/**
	 * Both constructors pass true to UserException, as CanceledUserException's message-only
	 * constructor does.
	 */
	public DataEntryException(String message) {
	  super(message, true);
  }

	public DataEntryException(String message, Throwable e) {
	  super(message, e, true);
  }

}
