package eye.service.integration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import eye.page.museum.vis.EquitiesLab;
import eye.page.stock.HoldingPage;
import eye.service.AuthService;
import eye.stub.server.EyeServerStub;
import eye.swing.S;
import eye.vodel.page.Env;

/**
 * Signing in through Ally (the program started with "tradeking", needs xvfb-run) against the server stand-in and its
 * Ally: the login page's "Connect to Ally", the Ally login opened in the browser, the e-mail and name asked the first
 * time; the program then shows the home page of the new account.
 */
class TradeKingSignInTest {

	@Test
	void signsInThroughAllyToTheHomePage() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
		System.setProperty("eye.outside", "http://localhost:" + port + "/outside/");
		new EyeServerStub(new File("stubs/server-data"), null, Files.createTempDirectory("batch").toFile()).start(port);
		EquitiesLab.main(new String[] { "http://localhost:" + port + "/", "tradeking" });

		await(() -> click(S.frame, "Connect to Ally"));
		await(() -> AuthService.get().getUserName() != null && AuthService.get().getUserName().startsWith("TradeKing-"));
		try (InputStream page = new URL(TradeKingService.get().getAuthUrl()).openStream()) {
			page.readAllBytes(); // the browser opens the login address
		}
		await(() -> answer("jane@example.com"));
		await(() -> answer("Jane Roe"));
		await(() -> Env.getPage() instanceof HoldingPage && S.frame.isShowing() && "jane".equals(AuthService.get().getUserName()));
	}

	/** types the answer into the input dialog that is showing, and presses OK */
	private static boolean answer(String text) {
		for (Window window : Window.getWindows()) {
			JTextField field = window instanceof JDialog && window.isShowing() ? find(window, JTextField.class, null) : null;
			if (field != null) {
				field.setText(text);
				return click(window, "OK");
			}
		}
		return false;
	}

	private static boolean click(Container root, String label) {
		AbstractButton button = root == null ? null : find(root, AbstractButton.class, label);
		boolean showing = button != null && button.isShowing();
		if (showing) {
			button.doClick();
		}
		return showing;
	}

	private static <T extends Component> T find(Container root, Class<T> type, String label) {
		for (Component child : root.getComponents()) {
			if (type.isInstance(child) && (label == null || label.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			T found = child instanceof Container ? find((Container) child, type, label) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** waits up to a minute for the condition, checked on the event thread */
	private static void await(BooleanSupplier condition) throws Exception {
		boolean[] met = new boolean[1];
		for (long end = System.currentTimeMillis() + 60000; !met[0] && System.currentTimeMillis() < end; Thread.sleep(250)) {
			SwingUtilities.invokeAndWait(() -> met[0] = condition.getAsBoolean());
		}
		assertTrue(met[0]);
	}
}
