package eye.client.batch;

import static eye.swing.UserActions.port;
import static eye.swing.UserActions.startServer;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.stub.server.EyeServerStub;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;
import org.junit.jupiter.api.io.TempDir;

/** The captureStock job runs its screeners through the capture extractor, as capture does. */
class CaptureStockBatchTest {

	@Test
	@Timeout(value = 120, threadMode = ThreadMode.SEPARATE_THREAD)
	void capturesTheChartsAndSummaryOfAScreener(@TempDir File batch) throws Exception {
		getClass().getClassLoader().setPackageAssertionStatus("eye", false); // as the README runs it, see CaptureBatchTest
		EyeServerStub stub = startServer(batch);
		try {
			ClientJob.CALLED_FROM_UI = true; // the job ends without System.exit
			BatchRun.main("playUrl", "http://127.0.0.1:" + port + "/", "-type", "captureStock", "-filter", "Low",
					"-password", "robot", "-dir", batch.getPath());

			File table = new File(batch, "summary.tsv");
			// Polls every 100 ms for up to 600 rounds, about 60 s, and waits only for the table to
			// exist; if it never does, the loop just ends and the reads below fail.
			for (int i = 0; i < 600 && !table.exists(); i++)
				Thread.sleep(100);
			// The report link inside summary.html and a non-empty chart JPEG show that the capture
			// extractor produced the screener's output.
			assertTrue(Files.readString(new File(batch, "1002/summary.html").toPath()).contains("REPORT_URL/1002/report-1y.html"));
			assertTrue(new File(batch, "1002/chart-1y.jpg").length() > 0);
		} finally {
			stub.stop();
		}
	}
}
