/*
 * Starts BatchRun in a separate JVM so that the mock job's normal exit runs there and not in the
 * test JVM. It then checks that the process ends within 90 s with status 0.
 */
package eye.client.batch;

import static eye.swing.UserActions.port;
import static eye.swing.UserActions.startServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.stub.server.EyeServerStub;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mock job with -wait 10000 checks the server's time clock, then the batch runner's JVM exits 0. */
class MockBatchTest {

	@Test
	void pingsTheServerAndExits(@TempDir File home) throws Exception {
		EyeServerStub stub = startServer(home);
		// The child uses the same classpath, with user.home and the preferences root pointed at
		// the temp folder; its combined output goes to out.txt.
		Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
				"-Djava.util.prefs.userRoot=" + home, "-cp", System.getProperty("java.class.path"), BatchRun.class.getName(),
				"playUrl", "http://127.0.0.1:" + port + "/", "-type", "mock", "-wait", "10000", "-password", "robot")
				.redirectErrorStream(true).redirectOutput(new File(home, "out.txt")).start();
		try {
			// waitFor returns false on timeout, so a hung run fails here instead of blocking the
			// test.
			assertTrue(run.waitFor(90, TimeUnit.SECONDS), "the batch run never ended");
			assertEquals(0, run.exitValue());
		} finally {
			// Kills the child if it is still running after a timeout or failure, before the stub
			// stops.
			run.destroyForcibly();
			stub.stop();
		}
	}
}
