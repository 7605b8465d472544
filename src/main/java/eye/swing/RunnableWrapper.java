package eye.swing;

import eye.util.Interupt;

/**
 * 
 * SwingWorker style handler of exceptions.  Reports exceptions
 * to the rendering service and rethrows them wrapped.
 * 
 *
 */
public class RunnableWrapper implements Runnable {
	Runnable r;
	public RunnableWrapper(Runnable r){
		this.r=r;
	}
	/**
	 * Any Throwable, errors included, is reported once and then rethrown wrapped in Interupt, so
	 * the caller still sees the failure.
	 */
	public void run(){
		try {
			r.run();			
		}
		catch (Throwable e){
			SwingRenderingService.get().report(e);
			throw new Interupt(e);
		}
	}
}
