package eye.service;

import eye.util.StringUtil;

/**
 * Who the user is. The user name and password go with every server request.
 */
public abstract class AuthService extends EyeService {

	public static final String NAME_KEY = "userName";
	public static final String PASSWORD_KEY = "password";

	public boolean superAdminMode;
	/** ask the server for its debug data set */
	public boolean useDebugData;
	/** set from the account record */
	public boolean adminAccount;

	protected String userName;
	protected String password;

	/** global, so still found between pages, e.g. while logging out */
	public static AuthService get() {
		if (!ServiceUtil.hasEnv())
			return (AuthService) ServiceEnv.globalServices.get(ServiceUtil.getDefaultTypeName(AuthService.class));
		return ServiceUtil.getService(AuthService.class);
	}

	public static boolean isAdminUser() {
		AuthService auth = get();
		return auth != null && auth.adminAccount;
	}

	public void clear() {
		setUserName(null);
		setPassword(null);
		superAdminMode = false;
		adminAccount = false;
	}

	public String getPassword() {
		return password;
	}

	public String getUserLabel() {
		return userName;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isDebuggingAccount() {
		return adminAccount;
	}

	public boolean isInstitutional() {
		return false;
	}

	public boolean isUserPresent() {
		return StringUtil.notEmpty(userName) && StringUtil.notEmpty(password);
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/** refresh what we know about the user */
	public abstract void update();
}
