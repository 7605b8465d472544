package eye.client.service.stock;

import eye.client.service.ClientAuthService;
import eye.page.stock.EyeRef;
import eye.page.stock.HoldingPage;
import eye.page.stock.NavService;
import eye.service.ConnectionService;
import eye.service.ServiceUtil;
import eye.service.integration.BrokerageService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.vodel.page.Env;

/**
 * Signs the user in: the stored name and password must fetch the user's account from the server
 * (AccountControl/load); a refused login comes back as a LoginEx. Knows what kind of account it is.
 */
public class EqClientAuthService extends ClientAuthService {

	public static final String ACCOUNT_PATH = "AccountControl/load";
	private static final String TASK_STOP_NAGGING = "AccountControl/stopNaggingLesson";

	/** the signed in account; recordName is the user name */
	public EyeRef myAccount;
	public boolean isBrokerageAccount;
	public boolean isProfessor;
	/** ask the user to do the tutorial */
	public boolean nagLesson;

	private boolean student;
	private boolean institutional;
	private Long tearSheetId;

	public static EqClientAuthService get() {
		return ServiceUtil.getService(EqClientAuthService.class);
	}

	/** forgets the user, also one named on the command line (--login), so a refused one is not tried again */
	@Override
	public void clear() {
		super.clear();
		USERNAME_OVERRIDE = null;
		PASSWORD_OVERRIDE = null;
	}

	@Override
	public String getUserLabel() {
		if (myAccount != null && myAccount.recordLabel != null) {
			return myAccount.recordLabel;
		}
		return getUserName();
	}

	/** the tear sheet the user chose, or the default one */
	public EyeRef getUserTearSheet() {
		if (tearSheetId != null) {
			return NavService.get().ensureRef(tearSheetId);
		}
		return NavService.get().ensureSynopsisRef();
	}

	@Override
	public boolean isInstitutional() {
		return institutional;
	}

	public boolean isStudent() {
		return student;
	}

	/** the server found or registered the account that belongs to the brokerage login; as the login page signs in */
	public void loginViaBrokerage(EyeRecord account) {
		Env.submit(() -> HoldingPage.configureAccount(account.getName(), (String) account.require("password")));
	}

	public void setTearSheet(EyeRef ref) {
		tearSheetId = ref == null ? null : ref.getRecordId();
	}

	/** takes what we know about the user from their account record */
	public void updateFromFetch(EyeRecord account) {
		myAccount = new EyeRef(account, EyeType.account);
		myAccount.recordDescription = account.getDescription();
		student = Boolean.TRUE.equals(account.getBoolean("student"));
		isProfessor = Boolean.TRUE.equals(account.getBoolean("professor"));
		institutional = Boolean.TRUE.equals(account.getBoolean("institutional"));
		adminAccount = Boolean.TRUE.equals(account.getBoolean("admin"));
		nagLesson = Boolean.TRUE.equals(account.getBoolean("nagLesson"));
		tearSheetId = account.getLong("tearSheet");
		String brokerage = account.get("brokerage");
		isBrokerageAccount = brokerage != null && !brokerage.equals("not selected");
		if ((student || isBrokerageAccount) && Env.get() != null) {
			BrokerageService.configure(brokerage);
		}
	}

	@Override
	protected void addLocks() {
		super.addLocks();
		addLock(TASK_STOP_NAGGING);
	}

	@Override
	protected void init() {
		super.init();
		if (isUserPresent()) {
			updateFromFetch(ConnectionService.get().get(ACCOUNT_PATH, null));
		}
	}
}
