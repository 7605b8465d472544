/*
 * Sets up a batch job that pairs a ScreenerCollector with a CaptureExtractor, and lets a user
 * start a capture of the page currently on screen. debug() adds that page as a candidate and picks
 * the batch arguments: the visible backtest chart range when a backtest is shown, empty arguments
 * otherwise. It records that choice in debugRange for the extractor to read, then starts
 * extraction. When a job started from the UI finishes, the navigation is reloaded.
 */
package eye.client.batch.capture;

import eye.client.batch.ClientJob;
import eye.client.batch.Collector;
import eye.client.batch.Extractor;
import eye.client.batch.ScreenerCollector;
import eye.page.stock.EyeRef;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.common.graph.EyeChart;
import eye.util.DateUtil;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.util.Date;

/**
 * Captures screenshots and reports of backtests.
 **/
public class CaptureClientJob extends ClientJob {
	/**
	 * Read by CaptureExtractor.doExtract; when true, only the loaded data range is captured
	 * instead of the fixed time frames.
	 */
	public boolean debugRange;
	
	@Override
	public Collector createCollector() {
		return new ScreenerCollector();
	}
	@Override
	public Extractor createExtractor() {
		return new CaptureExtractor();
	}
	public void debug() {
		setup();

		CALLED_FROM_UI = true;
		
		// TODO: why again do we disable lazy drawing?  If its an personal problem we should make a 'doNotLazy' flag.
		EyeChart.lazyThreshold = -1;

		PickFilterPage page = (PickFilterPage) Env.getPage();
		EyeRef ref = new EyeRef(page);
		collector.add(ref);
		
		if (page.isBacktested() && S.docker.isShowing(EyeDock.Type.Backtest)) {
			Log.config("Starting a debug range using backtest graph", "capture");
			Date start = page.backtest.chart.range.low.getValue();
			Date end = page.backtest.chart.range.high.getValue();
			// Passes the chart's low and high dates as -start and -end in server format, so the
			// data loaded for the capture covers the range the user is looking at.
			setBatchArgs( "-start " +  DateUtil.serverFormat.format( start) + 
					" -end " + DateUtil.serverFormat.format( end) );
			debugRange = true;
		} else {
			debugRange = false;
			setBatchArgs("");
			Log.config("Starting a debug from scratch", "capture");
		}
		
		extractNext();
	}
	@Override
	protected void done() {
		super.done();
		if (CALLED_FROM_UI) {
			NavService.get().updateWithNotify("reloaded nav");
		}
	}

	@Override
	protected void setup() {
		super.setup();
	}
}
