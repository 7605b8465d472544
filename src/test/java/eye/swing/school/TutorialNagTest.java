package eye.swing.school;

import static eye.swing.UserActions.await;
import static eye.swing.UserActions.awaitHome;
import static eye.swing.UserActions.click;
import static eye.swing.UserActions.dialog;
import static eye.swing.UserActions.port;
import static eye.swing.UserActions.pressRow;
import static eye.swing.UserActions.startServer;

import eye.page.museum.vis.EquitiesLab;
import eye.vodel.page.Env;
import eye.vodel.school.CoursePage;
import eye.vodel.school.HomeworkFilterPage;

import org.junit.jupiter.api.Test;

/**
 * The home page asks demo, whom the accounts file nags, to do the tutorial; yes opens its course Equities Lab 101,
 * whose lesson opens.
 */
class TutorialNagTest {

	@Test
	void yesToTheNagOpensTheTutorialCourseAndItsLesson() throws Exception {
		startServer();
		// not UserActions.startProgram, which answers the nag "no" before
		EquitiesLab.main(new String[] { "http://localhost:" + port + "/", "--login=demo:demo" });
		awaitHome();

		// Waits for the nag, which the home page shows after it is up.
		dialog("We highly recommend doing our tutorial");
		click("Yes");
		// Both the page type and the course's label are checked.
		await(() -> Env.getPage() instanceof CoursePage && "Equities Lab 101".equals(Env.getPage().getLabel()));
		// its lesson opens for the student to work on
		pressRow("Lesson 1: Your First Stock Screener");
		// Only the label's ending is compared, so whatever precedes the lesson's title does not
		// matter.
		await(() -> Env.getPage() instanceof HomeworkFilterPage && Env.getPage().getLabel().endsWith("Your First Stock Screener"));
	}
}
