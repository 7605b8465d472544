package eye.swing.pick;

import static eye.swing.UserActions.await;
import static eye.swing.UserActions.awaitHome;
import static eye.swing.UserActions.call;
import static eye.swing.UserActions.chooseBrokerage;
import static eye.swing.UserActions.click;
import static eye.swing.UserActions.clickTile;
import static eye.swing.UserActions.dialog;
import static eye.swing.UserActions.find;
import static eye.swing.UserActions.onMap;
import static eye.swing.UserActions.position;
import static eye.swing.UserActions.reported;
import static eye.swing.UserActions.startProgram;
import static eye.swing.UserActions.startServer;
import static eye.swing.UserActions.type;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eye.page.stock.NavService;
import eye.service.integration.BrokerageService;
import eye.service.integration.IBService;
import eye.service.stock.TickerService;
import eye.util.DateUtil;
import eye.util.NumberUtil;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Demo with Interactive Brokers chosen, in the program against the server stand-in and its TWS
 * stand-in on TWS's paper trading port: the IB account's positions on the home map, a buy and a sell from the map's
 * popup with the balance after each, and the positions' start dates from IB's Flex web service. Needs a display
 * (xvfb-run).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InteractiveBrokersJobsTest {

	@BeforeAll
	static void start() throws Exception {
		startServer().startTws(7497);
		startProgram("--login=demo:demo");
		awaitHome();
		chooseBrokerage("Interactive Brokers");
		await(() -> BrokerageService.get() instanceof IBService);
		SwingUtilities.invokeAndWait(() -> NavService.get().goHome());
		// The map has to show the IB account's three positions before any test runs.
		await(() -> onMap("KO") && onMap("JNJ") && onMap("MSFT"));
	}

	@Test
	@Order(1)
	void buysAndSellsThreeKoFromTheMapAtTheLastClose() throws Exception {
		// The expected price of both the buy and the sell.
		double close = TickerService.get().getRealTimePrice(TickerService.get().getTickerBySymbol("KO"), true);
		clickTile("KO");
		click("Buy more of KO");
		order("OK", 3);
		// KO starts at 20 shares, so buying 3 gives 23.
		await(() -> position("KO").getShares() == 23);
		click("Brokerage", "Check Balance");
		// The balance starts at 25000 and drops by 3 × close.
		reported(NumberUtil.formatCash(25000 - 3 * close));

		clickTile("KO");
		click("Sell KO");
		order("Sell", 3);
		await(() -> position("KO").getShares() == 20);
		click("Brokerage", "Check Balance");
		// Selling the 3 shares at the same price brings the balance back to 25000.
		reported(NumberUtil.formatCash(25000));
	}

	@Test
	@Order(2)
	void flexMovesThePositionsStartsToTheDaysTheyWereOpened() throws Exception {
		// the token that the Flex web service's login page shows
		String token = call("demo", "demo", "BrokerageControl/login?brokerage=Interactive+Brokers").replaceAll("(?s).* is (\\w+)\n.*", "$1");
		click("Brokerage", "Add Position Dates Via Flex API");
		dialog("Flex API token");
		type(token);
		click("OK");
		dialog("Flex id");
		type("1");
		click("OK");
		reported("Updates to position starts");
		assertEquals(DateUtil.parseServer("2023-03-15"), position("KO").start);
		assertEquals(DateUtil.parseServer("2022-06-01"), position("MSFT").start);
	}

	/** the shares of the order dialog showing, once the brokerage has checked the order, then its button */
	private static void order(String button, double shares) throws Exception {
		// The button is enabled only once the brokerage has checked the order.
		await(() -> find(AbstractButton.class, button) != null && find(AbstractButton.class, button).isEnabled());
		BrokerageDialog order = dialog(BrokerageDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			order.shares.setText(NumberUtil.formatNumber(shares));
			// The action event commits the typed shares to the dialog before the button is
			// clicked.
			order.shares.postActionEvent();
		});
		click(button);
	}
}
