/*
 * Runs a load test by sending each candidate's repeated runs to a shared fixed-size thread pool.
 * setup() builds the pool with -threads threads, and LoadTestExtractor queues its runs on it.
 * writeSummaryTable then shuts the pool down and waits up to ten hours for the runs to end. The
 * server's GC report is logged before collection starts and again after the runs finish. The page
 * uses a mock UI, and collection starts as soon as the page loads.
 */
package eye.client.batch.loadtest;

import eye.client.batch.BatchPickFilterPage;
import eye.client.batch.ClientJob;
import eye.client.batch.Collector;
import eye.client.batch.Extractor;
import eye.client.batch.ScreenerCollector;
import eye.transfer.HttpConnectionService;
import eye.util.logging.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.kohsuke.args4j.Option;

/**
 * A load testing service
 **/
public class LoadTestClientJob extends ClientJob {
	/**
	 * Static so that extractor clones can queue work on it; it is created in setup, so setup must
	 * run before any extractor loads data.
	 */
	public static ExecutorService exec;
	
	@Option(name="-threads",usage="how many threads?")
	public int threads = 20;

	public LoadTestClientJob() {
		suspendIfSlow = false;
	}
	@Override
	public Collector createCollector() {
		return new ScreenerCollector();
	}
	@Override
	public Extractor createExtractor() {
		return new LoadTestExtractor();
	}
	@Override
	public void writeSummaryTable() {
		try {
			Log.info("Awaiting Termination");
			// all done spawning threads
			exec.shutdown();
			// shutdown only stops new work, so this wait is what keeps the final GC report from
			// being logged before the queued runs finish.
			exec.awaitTermination( 10, TimeUnit.HOURS);

			HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
			Log.info("Finished:" + HttpConnectionService.get().getHtml( "AdminControl/reportGC"));
			
		} catch( InterruptedException e) {
			Log.severe(e);
		} 
	}
	@Override protected void collectAndExtract() {
		HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
		Log.info( "Start Collect:" + HttpConnectionService.get().getHtml( "AdminControl/reportGC"));
		super.collectAndExtract();
	}
	@Override
	protected BatchPickFilterPage createPage() {
		BatchPickFilterPage page = super.createPage();
		page.useMockUI = true;
		return page;
	}

	@Override
	protected void doAfterPageLoad() {
		collectAndExtract();
	}

	@Override
	protected void setup() {
		super.setup();
		
		exec = Executors.newFixedThreadPool(threads);
	}
}
