package eye.swing.stock;

import static eye.swing.UserActions.await;
import static eye.swing.UserActions.awaitHome;
import static eye.swing.UserActions.awaitServer;
import static eye.swing.UserActions.chooseBrokerage;
import static eye.swing.UserActions.click;
import static eye.swing.UserActions.dialog;
import static eye.swing.UserActions.find;
import static eye.swing.UserActions.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eye.page.stock.AccountPage;
import eye.page.stock.HoldingPage;
import eye.page.stock.NavService;
import eye.service.integration.BrokerageService;
import eye.service.integration.IBService;
import eye.swing.UserActions;
import eye.transfer.HttpConnectionService;
import eye.vodel.page.Env;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Demo's account in the program against the server stand-in: its settings
 * kept over a restart; choosing Interactive Brokers, whose connect with no TWS running shows the IB dialog. Needs a
 * display (xvfb-run).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountJobsTest {

	/**
	 * Started once. The ordered tests share one running program, and each leaves it where the next
	 * picks up.
	 */
	@BeforeAll
	static void start() throws Exception {
		UserActions.start("--login=demo:demo");
		awaitHome();
	}

	@Test
	@Order(1)
	void choosingInteractiveBrokersWithNoTwsShowsTheIbDialog() throws Exception {
		chooseBrokerage("Interactive Brokers");
		await(() -> BrokerageService.get() instanceof IBService);
		// Read back from the server, so the choice was stored and not only switched in the client.
		assertEquals("Interactive Brokers", HttpConnectionService.get().get("AccountControl/load").get("brokerage"));

		// The Connect to IB button is clicked on the home page.
		SwingUtilities.invokeAndWait(() -> NavService.get().goHome());
		click("Connect to IB");
		dialog("Connect to IB"); // after trying TWS and IB Gateway on their ports of this machine
		click("Cancel");
	}

	@Test
	@Order(2)
	void accountSettingsAreShownAgainAfterARestart() throws Exception {
		SwingUtilities.invokeAndWait(() -> NavService.get().goHome());
		click("Account Settings");
		await(() -> Env.getPage() instanceof AccountPage && find(JCheckBox.class, "Email me buy/sell alerts?") != null);
		// The opposite of what is shown, so the click changes the setting whatever an earlier run
		// stored.
		boolean alerts = !onEdt(() -> find(JCheckBox.class, "Email me buy/sell alerts?").isSelected());
		click("Email me buy/sell alerts?");
		// Waits for the server to hold the new value; a restart before that would load the old
		// one.
		awaitServer(() -> Boolean.valueOf(alerts).equals(HttpConnectionService.get().get("AccountControl/load").getBoolean("sendEmail")));

		// the program starts anew with the stored sign-in, all it kept in memory gone
		Env.submit(() -> {
			Env.get().logOut(false);
			new HoldingPage().run();
		});
		awaitHome();
		click("Account Settings");
		await(() -> Env.getPage() instanceof AccountPage && find(JCheckBox.class, "Email me buy/sell alerts?") != null);
		assertEquals(alerts, onEdt(() -> find(JCheckBox.class, "Email me buy/sell alerts?").isSelected()));
	}
}
