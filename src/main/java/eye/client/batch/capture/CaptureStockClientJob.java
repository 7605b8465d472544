/*
 * Same capture job under another name: it pairs a ScreenerCollector with a CaptureExtractor and
 * inherits debug() and done() from CaptureClientJob.
 */
package eye.client.batch.capture;

import eye.client.batch.Collector;
import eye.client.batch.Extractor;
import eye.client.batch.ScreenerCollector;

/**
 * Captures screenshots and reports of backtests.
 **/
public class CaptureStockClientJob extends CaptureClientJob {
	@Override
	public Collector createCollector() {
		return new ScreenerCollector();
	}
	@Override
	public Extractor createExtractor() {
		return new CaptureExtractor();
	}

	@Override
	protected void setup() {
		super.setup();
	}
}
