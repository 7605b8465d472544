/*
 * Concrete app, exposed as one shared static instance, returning fixed label and name strings.
 */
package eye.vodel.page;

/** This is the typical app
 * 
 * */
public class DefaultApp extends AbstractApp {

	public static DefaultApp instance = new DefaultApp();

	@Override
	public  String getAppLabel() {
		return "Market Eyes";
	}
	@Override
	public  String getAppName() {
		return "market eyes";
	}

}
