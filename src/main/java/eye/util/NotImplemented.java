package eye.util;

/**
 * An Error for unimplemented paths; the message-only constructor wraps the message in single
 * quotes.
 */
public class NotImplemented extends Error {
	public NotImplemented() {
		super();
	}
	public NotImplemented(String message) {
		super("'"+message+"'");
	}
	public NotImplemented(String message, Throwable cause) {
		super(message, cause);
	}
	public NotImplemented(Throwable cause) {
		super(cause);
	}

}
