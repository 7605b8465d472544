/*
 * Turns a cash amount into a share count for one order. After the shared checks in OrderVodel, it
 * prices the ticker and divides the total by that price, rounding if the checkbox is set. It then
 * appends a ClientOrder to the inherited orders list, which those checks create when needed.
 */
package eye.page.stock;

import eye.client.service.stock.ClientPositionService;
import eye.service.ServiceEnv;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.ClientOrder;
import eye.service.stock.StockOrder;
import eye.service.stock.TickerService;
import eye.service.stock.report.FinanceUtil;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.vodel.common.CashBoxVodel;
import eye.vodel.common.CheckBoxVodel;

import java.util.Date;

/** Enter a total value and a ticker, and output a purchased number of shares*/
public class OrderByTotalVodel extends OrderVodel {
	public final CashBoxVodel orderTotal = add(new CashBoxVodel());
	public final CheckBoxVodel roundNumberOfShares;

	public boolean orderInProcess;
	{
		orderTotal.setLabel("Total Value");
		roundNumberOfShares = add(new CheckBoxVodel());
		roundNumberOfShares.setLabel("Round Number of Shares");
		formatLabels(orderTotal);
	}

	@Override
	public String addOrder() {
		String errors = commonChecksForAddOrder();
		if (errors != null)
			return errors;

		// A missing or zero total is rejected here, so the division below never yields a zero
		// share count from an empty field.
		if (orderTotal.getValue() == null || orderTotal.getValue() == 0)
			return "Order Total must be defined";

		// No date means the last market open date; a non-market date was already rejected by
		// commonChecksForAddOrder.
		Date date = this.date.getValue() == null ? FinanceUtil.getLastMarketOpenDate() : this.date.getValue();

		TickerService.Ticker ticker = this.ticker.getTicker();
		double numShares;
		Double total = orderTotal.getValue();

		double pricePerShare;
		// Today's orders use the real-time price; past dates use that day's open price.
		if (DateUtil.isToday(date)) {
			pricePerShare = TickerService.get().getRealTimePrice(ticker, true);
		} else {
			assert date != null;
			pricePerShare = ClientPositionService.get().getOpenPrice(ticker, date);
		}
		// Example: a total of 1000 at 40 per share gives 25 shares; at 30 per share it gives
		// 33.33, which rounds to 33 when the checkbox is set.
		numShares = total / pricePerShare;
		// A null checkbox value counts as unchecked, so fractional shares are kept.
		boolean roundShares = roundNumberOfShares.getValue() == Boolean.TRUE;
		if (roundShares)
			numShares = Math.round(numShares);

		StockOrder order = new ClientOrder(ticker.getId(), numShares, pricePerShare,
				date, SimBrokerageService.get().getPosLabel());
		ServiceEnv.report("Prepared " +
				NumberUtil.formatDecimal(numShares, 2) + " " + ticker.getCompany() +
				" shares at " + NumberUtil.formatCash(pricePerShare) + " per share on " +
				DateUtil.format(date));
		orders.add(order);
		return null;
	}

}
