package eye.swing.folio;

import static eye.swing.UserActions.await;
import static eye.swing.UserActions.awaitHome;
import static eye.swing.UserActions.call;
import static eye.swing.UserActions.click;
import static eye.swing.UserActions.find;
import static eye.swing.UserActions.onEdt;
import static eye.swing.UserActions.press;
import static eye.swing.UserActions.pressRow;
import static eye.swing.UserActions.startProgram;
import static eye.swing.UserActions.startServer;

import eye.page.folio.PortfolioPage;
import eye.page.folio.PortfolioSummaryForProfVodel;
import eye.swing.S;
import eye.util.DateUtil;
import eye.vodel.page.Env;
import eye.vodel.school.CoursePage;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The professor opens a student's portfolio from the course's Student Portfolios, enters 85 in its grade field,
 * and sees the grade when opening the portfolio again.
 */
class PortfolioGradeTest {

	@Test
	void professorGradesAStudentPortfolio() throws Exception {
		// Only the server is started, because call needs the port that startServer sets while the
		// program is not yet running.
		startServer();
		// call appends "&userName=...", so the path must already hold its "?" and first parameter.
		call("student", "student", "PortfolioWorld/create?label=Class%20Folio");
		startProgram("--login=prof:prof");
		awaitHome();
		click("Work on Course");
		await(() -> Env.getPage() instanceof CoursePage && S.docker.isReady());
		SwingUtilities.invokeAndWait(() -> {
			((CoursePage) Env.getPage()).startPortEval.setValue(DateUtil.parseServer("2025-01-02"), true);
			S.docker.showFrame("Student Portfolios");
		});
		pressRow("Class Folio");

		await(() -> find(JLabel.class, "Set numeric grade") != null);
		JLabel grade = onEdt(() -> find(JLabel.class, "Set numeric grade"));
		// A JLabel has no doClick, so press sends a mouse press, release and click to the label's
		// middle.
		press(grade, grade.getWidth() / 2, grade.getHeight() / 2);
		await(() -> S.getNumberEditor().input.isShowing());
		SwingUtilities.invokeAndWait(() -> {
			S.getNumberEditor().input.setText("85");
			// finish commits the typed text, and the label then shows it with two decimals, as
			// "85.00".
			S.getNumberEditor().finish();
		});
		await(() -> find(JLabel.class, "85.00") != null);

		click("Demo Course");
		// The page is left without saving, so a grade seen on reopening was stored by finish and
		// not by a page save.
		click("Leave without saving");
		await(() -> Env.getPage() instanceof CoursePage && S.docker.isReady());
		SwingUtilities.invokeAndWait(() -> S.docker.showFrame("Student Portfolios"));
		pressRow("Class Folio");
		// Double.valueOf(85).equals holds only for a Double grade of 85, and is false while the
		// grade is still null.
		await(() -> Env.getPage() instanceof PortfolioPage
				&& Double.valueOf(85).equals(((PortfolioSummaryForProfVodel) ((PortfolioPage) Env.getPage()).summary).grade.getValue()));
	}
}
