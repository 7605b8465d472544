package eye.client.service.stock;

import eye.page.stock.EyeRef;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;

/**
 * Auth for pages without a UI (batch jobs, tests): a fixed account that is not fetched from the
 * server. Requests still carry the stored (or --login) password.
 */
public class MockEqClientAuthService extends EqClientAuthService {

	public static final String DEFAULT_ACCOUNT = "eq_robot";

	private final String account;

	public MockEqClientAuthService() {
		this(DEFAULT_ACCOUNT);
	}

	public MockEqClientAuthService(String account) {
		this.account = account;
	}

	@Override
	public boolean isUserPresent() {
		return getUserName() != null;
	}

	@Override
	protected void init() {
		password = PASSWORD_OVERRIDE != null ? PASSWORD_OVERRIDE : getSystemKey(PASSWORD_KEY);
		userName = account;
		if (SUPERADMIN_OVERRIDE) {
			superAdminMode = true;
		}
		EyeRecord record = new EyeRecord();
		record.setName(account);
		record.setLabel(account);
		myAccount = new EyeRef(record, EyeType.account);
	}
}
