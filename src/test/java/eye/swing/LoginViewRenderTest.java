package eye.swing;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.page.stock.LoginPage;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The login page, run as the program runs it, gets its LoginView built and shown in the program's frame. */
class LoginViewRenderTest {

	@Test
	void loginPageShowsItsViewInTheFrame() throws Exception {
		CountDownLatch rendered = new CountDownLatch(1);
		LoginPage page = new LoginPage();
		// Set before run, so the first render cannot be missed.
		page.onRender = rendered::countDown;
		page.run();
		// await returns false on timeout. The assert turns that into a failure rather than a hang.
		assertTrue(rendered.await(60, TimeUnit.SECONDS), "page never rendered");
		// Swing state is read on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			LoginView view = page.getWidget();
			assertSame(view, S.root);
			assertSame(S.frame, SwingUtilities.getWindowAncestor(view));
			assertTrue(view.isShowing() && view.name.isShowing() && view.password.isShowing());
		});
	}
}
