/*
 * A professor's Student Homeworks list shows a homework the student has started, and the reset
 * dialog on the student's row clears it. The student starts the homework through direct server
 * calls before the program signs the professor in, so the course page loads that started work.
 * work() reads the course's grade table, and the test requires exactly one student row in it.
 * After the reset, the test polls that table until the student's cell under the homework's column
 * is empty.
 */
package eye.swing.school;

import static eye.swing.UserActions.await;
import static eye.swing.UserActions.awaitHome;
import static eye.swing.UserActions.call;
import static eye.swing.UserActions.click;
import static eye.swing.UserActions.pressRow;
import static eye.swing.UserActions.startProgram;
import static eye.swing.UserActions.startServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.page.stock.EyeRef;
import eye.swing.S;
import eye.transfer.EyeTable;
import eye.vodel.page.Env;
import eye.vodel.school.CourseDataService;
import eye.vodel.school.CoursePage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The professor's course (Work on Course) lists, in Student Homeworks, the student's started homework; the
 * reset dialog of the student's row resets it.
 */
class CourseResetHomeworkTest {

	private static final String HOMEWORK = "Homework 1: Value Screen";

	@Test
	void professorResetsAStartedHomework() throws Exception {
		startServer();
		// the student starts the demo course's homework
		Matcher homework = Pattern.compile(HOMEWORK + "\t[^\t]*\t[^\t]*\t(\\d+)").matcher(call("student", "student",
				"CourseControl/getHomeworksForImport?"));
		// The pattern takes the homework's line from the tab-separated listing and captures the
		// digits in its fourth field as the id; find() fails the test if no line starts with the
		// title.
		assertTrue(homework.find());
		call("student", "student", "CourseControl/workOnHomework?homeworkId=" + homework.group(1));

		startProgram("--login=prof:prof");
		awaitHome();
		click("Work on Course");
		await(() -> Env.getPage() instanceof CoursePage && S.docker.isReady());
		SwingUtilities.invokeAndWait(() -> S.docker.showFrame("Student Homeworks"));
		pressRow("Student Demo");
		// Pressing the row loads that student's homeworks asynchronously, so the check on the cell
		// waits until the value is set.
		await(() -> ((CoursePage) Env.getPage()).studentHomeworks.getValue() != null);
		assertTrue(work() instanceof EyeRef, "the student's work");
		click("Open Reset Dialog");
		click("Reset  Homework 1");
		// Polls every 250 ms for up to 30 s; if the cell is still set after that, the assertNull
		// below fails.
		for (long end = System.currentTimeMillis() + 30000; work() != null && System.currentTimeMillis() < end;) {
			Thread.sleep(250);
		}
		assertNull(work());
	}

	/** the student's work on the homework in the course's grade table */
	private static Object work() {
		EyeTable grades = CourseDataService.get().getHomeworkGrades();
		// Exactly one grade row (the one student) is required, so row 0 is always that student's.
		assertEquals(1, grades.getRowCount());
		return grades.getValueAt(0, HOMEWORK);
	}
}
