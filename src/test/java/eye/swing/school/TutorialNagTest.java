package eye.swing.school;

import static eye.page.museum.vis.ProgramUnderTest.await;
import static eye.page.museum.vis.ProgramUnderTest.click;
import static eye.page.museum.vis.ProgramUnderTest.find;
import static eye.page.museum.vis.ProgramUnderTest.login;
import static eye.page.museum.vis.ProgramUnderTest.startServer;

import eye.vodel.page.Env;
import eye.vodel.school.CoursePage;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** Job 59: the home page asks demo, whom the accounts file nags, to do the tutorial; yes opens its course Equities Lab 101. */
class TutorialNagTest {

	@Test
	void yesToTheNagOpensTheTutorialCourse() throws Exception {
		startServer();
		login("demo:demo");

		find(JLabel.class, "We highly recommend doing our tutorial");
		click("Yes");
		await(() -> Env.getPage() instanceof CoursePage && "Equities Lab 101".equals(Env.getPage().getLabel()));
	}
}
