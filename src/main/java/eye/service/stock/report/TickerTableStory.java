/*
 * Base for position reports: init turns the score column into the scores array and resolves each
 * row's id in column 0 to a ticker, giving arrays parallel to table rows.
 */
package eye.service.stock.report;

import eye.service.stock.TickerService;
import eye.util.UserException;

/**
 * Base for reports built over a table of ticker positions and their scores.
 */
public abstract class TickerTableStory extends TableStory {
	TickerService.Ticker[] tickers;

	@Override
	protected int getDefaultColumn() {
		return table.findColumn("score");
	}

	@Override
	protected void init() {
		TickerService tickerService = TickerService.get();
		scores = table.createDoubleColumn(columnIndex);
		if (columnIndex == -1) {
			// Reached when the chosen column is missing.
			throw new UserException("Sorry, somehow we have no returns with your positions", false);
		}

		tickers = new TickerService.Ticker[table.getRowCount()];
		for (int i = 0; i < tickers.length; i++) {
			String id = (String) table.getValueAt(i, 0);
			tickers[i] = tickerService.getTickerById(id);
		}

	}

}
