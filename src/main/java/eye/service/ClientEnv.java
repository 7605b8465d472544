package eye.service;

/**
 * Client side environment: a single env shared by the client (see ServiceEnv.USES_CLIENT_ENV).
 * ServerEnv is its server side twin.
 */
public abstract class ClientEnv extends ServiceEnv {

	@Override
	protected boolean isClientEnv() {
		return true;
	}

}
