package eye.page.museum.vis;

import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.swing.S;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The widget gallery started from its main, without a server, shows its two text boxes as tabs of its window. */
class VisualsPageTest {

	@Test
	void showsItsTwoTextBoxes() throws Exception {
		VisualsPage.main();
		boolean[] shown = new boolean[1];
		// This polls every 250 ms for at most 60 s. Each check reads Swing state on the EDT, and
		// S.docker stays null until main's setup creates it.
		for (long end = System.currentTimeMillis() + 60000; !shown[0] && System.currentTimeMillis() < end; Thread.sleep(250)) {
			SwingUtilities.invokeAndWait(() -> shown[0] = S.docker != null && S.docker.isReady() && S.frame.isShowing()
					&& S.docker.isShowing("hello") && S.docker.isShowing("goodbye"));
		}
		// This is false only if 60 s passed without both tabs showing.
		assertTrue(shown[0]);
	}
}
