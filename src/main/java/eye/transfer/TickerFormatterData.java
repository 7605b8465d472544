package eye.transfer;

import eye.service.stock.TickerService;

/**
 * use to pass on to each fieldrow field, those fields that only need
 * marginally.
 */
public class TickerFormatterData {
	public TickerService tickerService;

	public TickerFormatterData(TickerService service) {
		this.tickerService = service;
	}
}
