package eye.swing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.page.museum.vis.EquitiesLab;
import eye.page.stock.HoldingPage;
import eye.stub.server.EyeServerStub;
import eye.util.EncryptUtil;
import eye.vodel.page.Env;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** The program started against its own server stand-in, and a user's clicks on its windows. Needs a display (xvfb-run). */
public final class UserActions {

	/** starts the stand-in and the program signed in as user:password, with a home and settings of its own; returns the home */
	public static Path start(String login) throws Exception {
		Path home = Files.createTempDirectory("home");
		System.setProperty("user.home", home.toString());
		System.setProperty("java.util.prefs.userRoot", home.resolve("prefs").toString());
		// as the README runs the program: without -ea, which stops pages on asserts of start-up races
		UserActions.class.getClassLoader().setPackageAssertionStatus("eye", false);
		int port;
		try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		new EyeServerStub(new File("stubs/server-data"), null, home.toFile()).start(port);
		// the user answered the tutorial nag (TutorialNagTest's job) "no" before
		String[] account = login.split(":");
		new URL("http://localhost:" + port + "/AccountControl/stopNaggingLesson?userName=" + account[0] + "&password="
				+ EncryptUtil.encrypt(account[1])).openStream().close();
		EquitiesLab.main(new String[] { "http://localhost:" + port + "/", "--login=" + login });
		await(() -> Env.getPage() instanceof HoldingPage && S.docker != null && S.docker.isReady() && S.frame.isShowing());
		return home;
	}

	/** waits up to a minute for the condition, checked on the event thread */
	public static void await(BooleanSupplier condition) throws Exception {
		boolean[] met = new boolean[1];
		for (long end = System.currentTimeMillis() + 60000; !met[0] && System.currentTimeMillis() < end; Thread.sleep(200)) {
			SwingUtilities.invokeAndWait(() -> met[0] = condition.getAsBoolean());
		}
		assertTrue(met[0]);
	}

	/** clicks the shown button with this text or tool tip once it shows; later, as the click may open a modal dialog */
	public static void click(String text) throws Exception {
		AbstractButton[] button = new AbstractButton[1];
		await(() -> (button[0] = find(text)) != null);
		SwingUtilities.invokeLater(button[0]::doClick);
	}

	public static AbstractButton find(String text) {
		for (Window window : Window.getWindows()) {
			AbstractButton button = find(window, text);
			if (button != null) {
				return button;
			}
		}
		return null;
	}

	private static AbstractButton find(Component c, String text) {
		if (c instanceof AbstractButton && c.isShowing()
				&& (text.equals(((AbstractButton) c).getText()) || text.equals(((AbstractButton) c).getToolTipText()))) {
			return (AbstractButton) c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				AbstractButton button = find(child, text);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}
}
