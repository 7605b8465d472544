package eye.page.museum.vis;

import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.page.stock.HoldingPage;
import eye.stub.server.EyeServerStub;
import eye.swing.S;
import eye.swing.stock.NavTreeView;
import eye.vodel.page.Env;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;

/** The program started as a user starts it (--login) against the server stand-in opens the home page, and its
 * Explorer lists the account's items. Needs a display (xvfb-run); the window stays open until the JVM ends. */
class EquitiesLabStartTest {

	@Test
	void startsOnTheHomePageWithTheExplorerListingTheSavedItems() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		// the sign-in is stored: keep it apart from the other tests' settings
		System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
		new EyeServerStub(new File("stubs/server-data"), null, Files.createTempDirectory("batch").toFile()).start(port);

		EquitiesLab.main(new String[] { "http://localhost:" + port + "/", "--login=demo:demo" });

		await(() -> Env.getPage() instanceof HoldingPage && S.docker != null && S.docker.isReady() && S.frame.isShowing());
		SwingUtilities.invokeAndWait(() -> S.docker.showFrame("Explorer"));
		await(() -> S.root.home.getContent() instanceof NavTreeView
				&& labels(((NavTreeView) S.root.home.getContent()).tree.getModel())
						.containsAll(List.of("Global Stock Screeners:Samples:Large Cap", "Global Stock Screeners:Samples:Low PE", "Global Courses:Equities Lab 101")));
	}

	/** waits up to a minute for the condition, checked on the event thread */
	private static void await(BooleanSupplier condition) throws Exception {
		boolean[] met = new boolean[1];
		for (long end = System.currentTimeMillis() + 60000; !met[0] && System.currentTimeMillis() < end; Thread.sleep(250)) {
			SwingUtilities.invokeAndWait(() -> met[0] = condition.getAsBoolean());
		}
		assertTrue(met[0]);
	}

	private static List<String> labels(TreeModel model) {
		List<String> labels = new ArrayList<>();
		addLabels(model, model.getRoot(), labels);
		return labels;
	}

	private static void addLabels(TreeModel model, Object node, List<String> labels) {
		labels.add(String.valueOf(node));
		for (int i = 0; i < model.getChildCount(node); i++) {
			addLabels(model, model.getChild(node, i), labels);
		}
	}
}
