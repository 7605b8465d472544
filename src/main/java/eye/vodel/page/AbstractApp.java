/*
 * Abstract base giving each app a display label and name.
 */
package eye.vodel.page;

public abstract class AbstractApp {
	
	public abstract String getAppLabel();
	public abstract String getAppName();
	

}
