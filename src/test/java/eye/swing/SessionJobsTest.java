package eye.swing;

import static eye.swing.UserActions.await;
import static eye.swing.UserActions.call;
import static eye.swing.UserActions.click;
import static eye.swing.UserActions.dialog;
import static eye.swing.UserActions.find;
import static eye.swing.UserActions.onEdt;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.client.connection.ClientConnectionService;
import eye.page.stock.HoldingPage;
import eye.page.stock.LoginPage;
import eye.util.UserException;
import eye.vodel.page.Env;
import eye.vodel.school.CoursePage;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The program started with no stored sign-in against the server stand-in: sign in with a wrong
 * password, then the right one; the welcome actions of demo, an error that shows no password, and those of the
 * professor, whose Work on Course opens the course saved last; Log Out and sign in again. Needs a display (xvfb-run).
 */
class SessionJobsTest {

	@Test
	void signsInAfterAWrongPasswordShowsEachAccountsWelcomeActionsAndLogsOut() throws Exception {
		UserActions.start();
		signIn("demo", "wrong");
		dialog("Your user name or password is not correct");
		click("OK");
		signIn("demo", "demo");
		await(() -> Env.getPage() instanceof HoldingPage && find(AbstractButton.class, "Import Trades") != null);
		for (String action : new String[] { "Open Explorer", "Create Stock Screener", "Chart Stock:", "Account Settings" }) {
			assertNotNull(onEdt(() -> find(AbstractButton.class, action)), action);
		}
		assertNull(onEdt(() -> find(AbstractButton.class, "Create Course")), "a professor's action");
		// a page the server does not have: the message names its path, without the query that holds the password
		UserException missing = assertThrows(UserException.class, () -> ClientConnectionService.get().get("AccountControl/noSuchPage"));
		assertTrue(missing.getMessage().contains("AccountControl/noSuchPage") && !missing.getMessage().contains("password"),
				missing.getMessage());

		click("Log Out");
		// meanwhile the professor has made a second course: Work on Course opens it, the course saved last
		call("prof", "prof", "CourseControl/createCourse?name=northwind.econ102");
		signIn("prof", "prof");
		await(() -> Env.getPage() instanceof HoldingPage && find(AbstractButton.class, "Create Course") != null);
		assertNull(onEdt(() -> find(AbstractButton.class, "Import Trades")), "a demo user's action");
		click("Work on Course");
		await(() -> Env.getPage() instanceof CoursePage && "northwind.econ102".equals(Env.getPage().getLabel()));

		click("Log Out");
		await(() -> Env.getPage() instanceof LoginPage && find(JPasswordField.class, null) != null);
	}

	/** fills the login page's name and password and clicks Sign in */
	private static void signIn(String name, String password) throws Exception {
		await(() -> Env.getPage() instanceof LoginPage && find(JPasswordField.class, null) != null);
		SwingUtilities.invokeAndWait(() -> {
			find(S.root, JTextField.class, null).setText(name);
			find(S.root, JPasswordField.class, null).setText(password);
		});
		click("Sign in");
	}
}
