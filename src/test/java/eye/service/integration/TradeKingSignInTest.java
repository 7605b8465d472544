package eye.service.integration;

import static eye.swing.UserActions.await;
import static eye.swing.UserActions.click;
import static eye.swing.UserActions.dialog;
import static eye.swing.UserActions.startProgram;
import static eye.swing.UserActions.startServer;
import static eye.swing.UserActions.type;

import java.io.InputStream;
import java.net.URL;

import org.junit.jupiter.api.Test;

import eye.page.stock.HoldingPage;
import eye.service.AuthService;
import eye.swing.S;
import eye.vodel.page.Env;

/**
 * Signing in through Ally (the program started with "tradeking", needs xvfb-run) against the server stand-in and its
 * Ally: the login page's "Connect to Ally", the Ally login opened in the browser, the e-mail and name asked the first
 * time; the program then shows the home page of the new account, and after Log Out Ally's sign-in again.
 */
class TradeKingSignInTest {

	@Test
	void signsInThroughAllyToTheHomePage() throws Exception {
		startServer();
		startProgram("tradeking");

		click("Connect to Ally");
		// The session first runs under a TradeKing- name. The e-mail and name are asked only after
		// that.
		await(() -> AuthService.get().getUserName() != null && AuthService.get().getUserName().startsWith("TradeKing-"));
		// The login address is fetched in place of a browser. The body is read to its end and
		// never checked.
		try (InputStream page = new URL(TradeKingService.get().getAuthUrl()).openStream()) {
			page.readAllBytes(); // the browser opens the login address
		}
		dialog("Please enter your email");
		type("jane@example.com");
		click("OK");
		dialog("Please enter your name");
		type("Jane Roe");
		click("OK");
		// After the two answers, the user name is jane and no longer the TradeKing- one.
		await(() -> Env.getPage() instanceof HoldingPage && S.frame.isShowing() && "jane".equals(AuthService.get().getUserName()));

		// after Log Out the Ally token kept is of jane: the next one to connect signs in at Ally again
		click("Log Out");
		click("Connect to Ally");
		// A Connect to Ally dialog, not the home page, shows that the next user must sign in at
		// Ally again.
		dialog("Connect to Ally");
	}
}
