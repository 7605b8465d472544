/*
 * Report options for a course portfolio: the standard option boxes, custom fields in one column,
 * and SPY as the only default benchmark.
 */
package eye.page.folio;

import eye.service.stock.TickerService;

import java.util.ArrayList;

public class CourseReportVodel extends FolioReportVodel {

	public CourseReportVodel() {
		super.addStandard();
		customFields.numColumns = 1;
	}

	@Override
	protected ArrayList<TickerService.Ticker> createDefaultBenchmarkList() {
		ArrayList<TickerService.Ticker> defaultTickers = new ArrayList<TickerService.Ticker>();
		defaultTickers.add(TickerService.get().getTickerById("s-SPY-fund"));
		return defaultTickers;

	}

}
