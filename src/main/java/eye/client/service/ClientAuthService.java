package eye.client.service;

import eye.service.AuthService;
import eye.util.logging.Log;

public abstract class ClientAuthService extends AuthService {
	/**
	 * If specified, used instead of the stored user name
	 */
	public static String USERNAME_OVERRIDE;
	/**
	 * If specified, used instead of the stored password
	 */
	public static String PASSWORD_OVERRIDE;
	/**
	 * If set, turns on super admin mode
	 */
	public static boolean SUPERADMIN_OVERRIDE;

	public ClientAuthService() {
		setGlobalService(true);
	}

	@Override
	public void setPassword(String pass) {
		// The password is kept as a system key, which init reads back when no override is set.
		setSystemKey(PASSWORD_KEY, pass);
		super.setPassword(pass);
	}

	@Override
	public void setUserName(String userName) {
		setSystemKey(NAME_KEY, userName);
		super.setUserName(userName);
		Log.config("Set User Name " + userName, "auth");
	}

	@Override
	public void update() {

	}

	@Override
	protected void init() {
		// Each override wins over its stored system key. A null override falls back to the stored
		// value.
		userName = USERNAME_OVERRIDE != null ? USERNAME_OVERRIDE : getSystemKey(NAME_KEY);
		password = PASSWORD_OVERRIDE != null ? PASSWORD_OVERRIDE : getSystemKey(PASSWORD_KEY);
		// The override can only switch super admin mode on. It never clears a mode that is already
		// set.
		if (SUPERADMIN_OVERRIDE) {
			superAdminMode = true;
		}
	}

}
