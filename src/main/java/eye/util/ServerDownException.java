package eye.util;

/**
 * Signals a retryable failure by extending TryAgainException; takes only a message.
 */
public class ServerDownException extends TryAgainException {

	public ServerDownException(String msg) {
		super(msg);
	}
}
