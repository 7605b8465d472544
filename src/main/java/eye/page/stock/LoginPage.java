/*
 * Login page, which uses the account record type and opens the "login" dock. conf makes sure the
 * client auth and mock data services exist. When USE_TRADE_KING is set, it switches the page type
 * to "TradeKingLogin", and createVodel builds nothing.
 */
package eye.page.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.page.SwingPage;
import eye.transfer.EyeType;
import eye.util.LoginEx;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.MockDataService;

public class LoginPage extends SwingPage {
	/**
	 * A static switch read in conf, so it affects every login page set up after it changes.
	 */
	public static boolean USE_TRADE_KING = false;
	public LoginEx loginException;

	public LoginPage() {
		super();
		setLabel("Login");
		setInitialDocks("login");
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.account;
	}

	@Override
	public String getTitle() {
		return "Ticker Studio";
	}

	@Override
	protected void conf(Env env, PageVodel.Mode mode) {
		super.conf(env, mode);
		env.ensureService(EqClientAuthService.class);
		if (USE_TRADE_KING) {
			setType("TradeKingLogin");
		}
		env.ensureService(MockDataService.class);
	}

	@Override
	protected void createVodel() {
		// none
	}
}
