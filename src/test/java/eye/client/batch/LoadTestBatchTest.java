package eye.client.batch;

import static eye.swing.UserActions.port;
import static eye.swing.UserActions.startServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.client.batch.loadtest.LoadTestClientJob;
import eye.stub.server.EyeServerStub;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;
import org.junit.jupiter.api.io.TempDir;

/** The load test backtests a screener -repeat times on a pool of -threads threads and sums up the runs. */
class LoadTestBatchTest {

	@Test
	@Timeout(value = 120, threadMode = ThreadMode.SEPARATE_THREAD)
	void runsTheRepeatsOnTheGivenThreads(@TempDir File batch) throws Exception {
		getClass().getClassLoader().setPackageAssertionStatus("eye", false); // as the README runs it, see CaptureBatchTest
		EyeServerStub stub = startServer(batch);
		try {
			ClientJob.CALLED_FROM_UI = true; // the job ends without System.exit
			// With -repeat 5 on -threads 3, the pool must reuse threads, so both limits are
			// visible in the results.
			BatchRun.main("playUrl", "http://127.0.0.1:" + port + "/", "-type", "loadTest", "-filter", "Low",
					"-password", "robot", "-threads", "3", "-repeat", "5", "-dir", batch.getPath());

			File summary = new File(batch, "1002/summary.yyml");
			// Polls every 100 ms for up to 600 rounds, about 60 s, until the summary exists and
			// names run-4; otherwise the loop ends and the asserts below report the failure.
			for (int i = 0; i < 600 && !(summary.exists() && Files.readString(summary.toPath()).contains("run-4")); i++)
				Thread.sleep(100);
			assertTrue(Files.readString(summary.toPath()).contains("repeats: 5"));
			assertTrue(Files.readString(summary.toPath()).contains("run-4"));
			// getLargestPoolSize is the most threads the pool ever held at once, so 3 shows the
			// -threads value was used without exceeding it; the cast holds only while exec is a
			// ThreadPoolExecutor.
			assertEquals(3, ((ThreadPoolExecutor) LoadTestClientJob.exec).getLargestPoolSize());
		} finally {
			stub.stop();
		}
	}
}
