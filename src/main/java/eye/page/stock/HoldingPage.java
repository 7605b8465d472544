/*
 * Navigation home page for the signed-in user's holdings. createScaffold installs a read-only
 * HoldingMapVodel as the ticker map and adds a backtest list. conf makes sure HoldingDataService
 * exists. The overrides mark the page as never new, never in the past, home for every page and
 * free to leave at once.
 */
package eye.page.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.service.AuthService;
import eye.transfer.EyeType;
import eye.vodel.backtest.BacktestListVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.term.PageSummaryVodel;

import java.util.List;

public class HoldingPage extends HasWatchMapPage {
	public BacktestListVodel backtests;


	public HoldingPage() {
		super();
		dataPath = "Holding";
		setInitialDocks("Results Welcome");
	}

	/**
	 * Swaps in new credentials and logs out so no page is left current, then builds and runs a
	 * fresh holding page under the new account.
	 */
	public static void configureAccount(final String name, final String password) {
		AuthService.get().setUserName(name);
		AuthService.get().setPassword(password);
		Env.get().logOut(false);
		assert Env.getPage() == null;
		HoldingPage page = new HoldingPage();
		page.run();
	}

	@Override
	public void accountNeedsReload() {
		// do nothing when account is changed
	}

	@Override
	public void canLeavePage(Runnable after) {
		after.run();
	}

	/**
	 * Adds "Watchlist" to the superclass's list and returns that same list.
	 */
	@Override
	public List getHiddenColumns() {
		List list = super.getHiddenColumns();
		list.add("Watchlist");
		return list;
	}

	/**
	 * Falls back to "anon" when there is no auth service or it is not ready yet.
	 */
	@Override
	public String getLabel() {
		EqClientAuthService auth = EqClientAuthService.get();
		if (auth != null && auth.isReady()) {
			return auth.getUserLabel();
		}
		return "anon";
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.holding;
	}

	@Override
	public boolean isHomeFor(PageVodel target) {
		return true;
	}

	@Override
	public boolean isInPast() {
		return false;
	}

	@Override
	public boolean isNewRecord() {
		return false;
	}

	@Override
	public void neverBuy(String tickerId) {
		// holding never updates
	}

	@Override
	public void onLoadRecord() {
		super.onLoadRecord();
	}

	@Override
	protected void conf(Env env, PageVodel.Mode mode) {
		super.conf(env, mode);
		env.ensureService(HoldingDataService.class);
	}

	@Override
	protected void createScaffold() {
		super.createScaffold();
		// Reads the user label straight from the auth service, with no readiness check.
		setLabel(EqClientAuthService.get().getUserLabel() + "'s account");
		setName("My Holding");
		tickers = add(new HoldingMapVodel());
		backtests = add(new BacktestListVodel());
	}

	@Override
	protected PageSummaryVodel createSummary() {
		// No summary panel on this page.
		return null;
	}

}
