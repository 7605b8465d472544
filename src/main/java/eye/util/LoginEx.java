/*
 * User exception that is flagged as expected and logged under "auth" when it is built.
 */
package eye.util;

import eye.util.logging.Log;

public class LoginEx extends UserException {

	public LoginEx(String message)
	{
		super(message, true);
		Log.config("Login Exception:" + message, "auth");
	}

	public LoginEx(String msg, Throwable e)
	{
		super(msg, e);
		setExpected(true);
		Log.config("Login Exception", e, "auth");
	}
}
