package eye.client.connection;

import eye.transfer.EyeRecord;

/**
 * Receives the answer of a server call made in the background. Runs as a Runnable on the
 * rendering thread when useDispatchThread() says so.
 */
public abstract class ClientResponse implements Runnable {

	public EyeRecord response;

	public abstract void onComplete(EyeRecord response);

	@Override
	public void run() {
		onComplete(response);
	}

	public boolean useDispatchThread() {
		return false;
	}
}
