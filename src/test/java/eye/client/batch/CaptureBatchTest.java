package eye.client.batch;

import static eye.swing.UserActions.port;
import static eye.swing.UserActions.startServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;
import org.junit.jupiter.api.io.TempDir;

import eye.stub.server.EyeServerStub;

/** The capture batch job, started as BatchRun for one screener, writes its summary, which the server stand-in then serves. */
class CaptureBatchTest {

	@Test
	@Timeout(value = 120, threadMode = ThreadMode.SEPARATE_THREAD) // a failing page waits on a dialog
	void capturesOneScreenerAndTheStandInServesItsSummary(@TempDir File batch) throws Exception {
		// the batch job as the README runs it, without -ea: under -ea asserts on start-up races (Sizes.scale before
		// the rendering service sets it, ToolTreeVodel before the user's properties arrive) stop the page
		getClass().getClassLoader().setPackageAssertionStatus("eye", false);
		// The stub listens on UserActions.port, used in the URLs below, and is stopped in finally
		// even when an assertion fails.
		EyeServerStub stub = startServer(batch);
		try {
			// A static flag, so it stays set for later tests in the same JVM.
			ClientJob.CALLED_FROM_UI = true; // as from the Debug menu: the job ends without System.exit
			BatchRun.main("playUrl", "http://127.0.0.1:" + port + "/", "-type", "capture", "-filter", "Low",
					"-password", "robot", "-dir", new File(batch, "capture").getPath());

			// the job runs on after main returns; summary.tsv is written once every screener is done
			File table = new File(batch, "capture/summary.tsv");
			// Polls up to 600 × 100 ms = 60 s, inside the 120 s timeout. It waits for the
			// screener's line, not just for the file.
			for (int i = 0; i < 600 && !(table.exists() && Files.readString(table.toPath()).contains("Low PE")); i++)
				Thread.sleep(100);
			// Tab-separated name, scope and id. The id 1002 is also the directory of the
			// screener's files.
			assertTrue(Files.readString(table.toPath()).contains("Global Stock Screeners:Samples:Low PE\tglobal\t1002"));
			String summary = Files.readString(new File(batch, "capture/1002/summary.html").toPath());
			// The summary links its report through the literal REPORT_URL prefix.
			assertTrue(summary.contains("REPORT_URL/1002/report-1y.html"));
			assertTrue(new File(batch, "capture/1002/chart-1y.jpg").length() > 0);
			// the bar charts of a lazily built dock, shown for the capture
			assertTrue(new File(batch, "capture/1002/bar-3m.jpg").length() > 0);
			assertTrue(new File(batch, "capture/1002/bar-1y.jpg").length() > 0);

			try (InputStream served = new URL("http://127.0.0.1:" + port + "/backtest/1002/summary.html").openStream()) {
				// The stub must serve the file byte for byte; both sides are read as UTF-8.
				assertEquals(summary, new String(served.readAllBytes(), StandardCharsets.UTF_8));
			}
		} finally {
			stub.stop();
		}
	}
}
