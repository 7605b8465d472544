package eye.swing.school;

import static eye.swing.UserActions.await;
import static eye.swing.UserActions.awaitHome;
import static eye.swing.UserActions.call;
import static eye.swing.UserActions.click;
import static eye.swing.UserActions.pressRow;
import static eye.swing.UserActions.startProgram;
import static eye.swing.UserActions.startServer;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eye.page.stock.EditorDataService;
import eye.util.UserException;
import eye.vodel.page.Env;
import eye.vodel.school.CoursePage;
import eye.vodel.school.HomeworkFilterPage;

import org.junit.jupiter.api.Test;

/**
 * The student opens the course's homework (Work On Homework), evaluates it (a backtest over its period), submits
 * it, and on opening it again finds it complete: saving it again is refused.
 */
class HomeworkSubmitTest {

	@Test
	void studentSubmitsAHomeworkOnce() throws Exception {
		startServer();
		// the student's simulator portfolio, so that the Simulator connects without asking
		call("student", "student", "PortfolioWorld/create?label=Class%20Folio");
		startProgram("--login=student:student");
		awaitHome();
		click("Work On Homework");
		// Opening homework goes through the course page before a row can be pressed.
		await(() -> Env.getPage() instanceof CoursePage);
		pressRow("Homework 1: Value Screen");
		await(() -> Env.getPage() instanceof HomeworkFilterPage);

		click("Evaluate homework");
		click("Submit homework");
		// Submitting returns to the course page.
		await(() -> Env.getPage() instanceof CoursePage);
		pressRow("Homework 1: Value Screen");
		// Completion is known only after the reopened page loads, so it is awaited.
		await(() -> Env.getPage() instanceof HomeworkFilterPage && ((HomeworkFilterPage) Env.getPage()).isComplete());
		// Called directly, so the refusal shows as the thrown UserException.
		assertThrows(UserException.class, () -> EditorDataService.get().save());
	}
}
