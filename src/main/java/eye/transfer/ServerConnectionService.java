/*
 * Decides production mode once, by whether the working directory's absolute path contains ".prod",
 * and caches it.
 */
package eye.transfer;

import java.nio.file.Paths;

public abstract class ServerConnectionService extends HttpConnectionService {
	private Boolean isProd;
	@Override
	public boolean isProd() {
		if (isProd == null) {
			isProd = Paths.get(".").toAbsolutePath().toString().contains(".prod");;
		}
		return isProd;
	}

}
