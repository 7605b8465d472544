package eye.vodel.service;

/**
 * Callback for a server call: onSuccess carries no result, while onFailed receives the cause.
 */
public interface ServerCallback {
	/**
	 * called when the call fails
	 * @param e
	 */
	
	void onFailed(Throwable e);

	void onSuccess();
}
