package eye.page.museum.vis;

import static eye.swing.UserActions.await;
import static eye.swing.UserActions.awaitHome;
import static eye.swing.UserActions.start;

import eye.swing.S;
import eye.swing.stock.NavTreeView;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;

/** The program started as a user starts it (--login) against the server stand-in opens the home page, and its
 * Explorer lists the account's items. Needs a display (xvfb-run); the window stays open until the JVM ends. */
class EquitiesLabStartTest {

	@Test
	void startsOnTheHomePageWithTheExplorerListingTheSavedItems() throws Exception {
		start("--login=demo:demo");
		awaitHome();
		// Showing the Explorer is a Swing change, so it runs on the EDT. Only after it does the
		// home content become the NavTreeView awaited below.
		SwingUtilities.invokeAndWait(() -> S.docker.showFrame("Explorer"));
		// A node's label is its String.valueOf, the colon-joined path these expected entries use.
		// The check passes once all three are present, whatever else is listed.
		await(() -> S.root.home.getContent() instanceof NavTreeView
				&& labels(((NavTreeView) S.root.home.getContent()).tree.getModel())
						.containsAll(List.of("Global Stock Screeners:Samples:Large Cap", "Global Stock Screeners:Samples:Low PE", "Global Courses:Equities Lab 101")));
	}

	private static List<String> labels(TreeModel model) {
		List<String> labels = new ArrayList<>();
		addLabels(model, model.getRoot(), labels);
		return labels;
	}

	private static void addLabels(TreeModel model, Object node, List<String> labels) {
		// This is a pre-order walk that includes the root, so each node is listed before its
		// children.
		labels.add(String.valueOf(node));
		for (int i = 0; i < model.getChildCount(node); i++) {
			addLabels(model, model.getChild(node, i), labels);
		}
	}
}
