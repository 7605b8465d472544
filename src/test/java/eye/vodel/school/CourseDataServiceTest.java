package eye.vodel.school;

import static eye.swing.UserActions.port;
import static eye.swing.UserActions.startServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import eye.client.connection.ClientConnectionService;
import eye.client.service.ClientPropService;
import eye.client.service.stock.MockEqClientAuthService;
import eye.service.ServiceUtil;
import eye.stub.server.EyeServerStub;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.HttpConnectionService;
import eye.util.logging.LogConfig;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

/**
 * The professor's course job without views: a new course page creates its course and copies a homework into it
 * through CourseDataService, against the server stand-in on loopback; the course then lists the homework.
 */
class CourseDataServiceTest {

	@Test
	void professorCreatesACourseAndCopiesAHomeworkIntoIt() throws Exception {
		// The server is stopped in finally, even when an assertion fails.
		EyeServerStub stub = startServer(null);
		try {
			LogConfig.standardSetup("./test-result/log");
			// The client talks to the server started above on loopback, at the port UserActions
			// holds.
			ClientConnectionService.PLAY_URL = "http://127.0.0.1:" + port + "/";
			MockEqClientAuthService.PASSWORD_OVERRIDE = "prof";
			CoursePage page = new CoursePage() {
				@Override
				protected void conf(Env env, PageVodel.Mode mode) {
					// The auth service is replaced before super.conf runs.
					ServiceUtil.replaceService(new MockEqClientAuthService("prof"), false);
					super.conf(env, mode);
					// the properties the explorer reads, which the home page has set up before a course page opens
					env.ensureService(ClientPropService.class);
				}
			};
			// serverOnly runs the page without views.
			page.mode = PageVodel.Mode.serverOnly;
			page.run();

			// as NewCourseDialog and the Import/Copy homework button do
			CourseDataService courses = CourseDataService.get();
			EyeRecord course = courses.create("northfield.test.econ101");
			// From here on the page holds the new course's id.
			page.setRecordId(course.getLong("id"));
			EyeTable listings = courses.getHomeworksForImport();
			assertEquals(2, listings.getRowCount(), "the tutorial's lesson and the homework of the professor's demo course");
			// The first listing is imported into the course.
			EyeRecord homework = courses.importHomework((Long) listings.getValueAt(0, "id"));

			// The course is read straight from the server, which must now list only the imported
			// homework.
			EyeTable homeworks = HttpConnectionService.get().get("CourseControl/load", "id", course.getId()).require("homeworks");
			assertEquals(1, homeworks.getRowCount());
			assertEquals(homework.getId(), homeworks.getValueAt(0, "id"));
			// The grades table has one column per homework, named "<label> grade".
			assertTrue(courses.getHomeworkGrades().getColumnNames().contains(homework.getLabel() + " grade"));
		} finally {
			stub.stop();
		}
	}
}
