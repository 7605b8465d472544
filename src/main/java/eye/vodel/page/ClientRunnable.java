/*
 * Runnable whose execute failures are reported to the rendering service, then rethrown wrapped by
 * ExceptionUtil.
 */
package eye.vodel.page;

import eye.util.ExceptionUtil;
import eye.vodel.service.RenderingService;

public abstract  class ClientRunnable implements Runnable {


	public abstract void execute();
	
	@Override
	public void run() {
		try {
			execute();
		} catch (Throwable e) {
			 RenderingService.get().report(e);
			throw ExceptionUtil.wrap(e);
		}
	}
}
