/*
 * Holds the form for one simulated stock order, with ticker, date, price and share fields whose
 * labels sit above them. addOrder runs commonChecksForAddOrder, then validates shares and price
 * and appends a ClientOrder to orders. That list stays null until the common checks first pass.
 * ensureNewImportOrder keeps one page-level instance named "import-order", choosing this class or
 * OrderByTotalVodel.
 */
package eye.page.stock;

import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.ClientOrder;
import eye.service.stock.PositionService;
import eye.service.stock.StockOrder;
import eye.service.stock.TickerService;
import eye.service.stock.report.FinanceUtil;
import eye.util.UserException;
import eye.vodel.DataVodel;
import eye.vodel.FieldVodel;
import eye.vodel.common.CashBoxVodel;
import eye.vodel.common.DateBoxVodel;
import eye.vodel.common.DoubleVodel;
import eye.vodel.common.TickerBoxVodel;
import eye.vodel.page.Env;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Used for specifying the details of buying and selling positions */
public class OrderVodel extends DataVodel {
	public static final String DEFAULT_TICKER_INSTRUCTIONS = "Enter Ticker or Company Name";

	/** Replaces any existing import order with a new one and adds it to the current page. */
	public static OrderVodel ensureNewImportOrder(boolean useTotalRatherThanShares) {
		// Any previous import order is killed before its replacement is added, so the page never
		// holds two under this name.
		OrderVodel importOrder = (OrderVodel) Env.get("import-order");
		if (importOrder != null) {
			importOrder.kill(true);
		}
		if (useTotalRatherThanShares)
			importOrder = new OrderByTotalVodel();
		else
			importOrder = new OrderVodel();
		importOrder.setName("import-order");
		// The fresh order starts unsaved.
		importOrder.saved = false;
		Env.getPage().add(importOrder);
		return importOrder;
	}

	public final CashBoxVodel price = add(new CashBoxVodel());
	public final DateBoxVodel date;
	public final DoubleVodel shares;
	public final TickerBoxVodel ticker;
	{
		price.setLabel("Price");
		ticker = add(new TickerBoxVodel());
		ticker.setLabel("Company");
		ticker.setInstructions(DEFAULT_TICKER_INSTRUCTIONS);
		date = add(new DateBoxVodel());
		date.setLabel("Date");
		date.max = null;
		date.setDefaultContent("<HTML><i>Enter Date");

		shares = add(new DoubleVodel());
		shares.setDefaultContent("?");
		shares.setLabel("Shares");
		formatLabels(ticker, shares, date, price);
	}

	public List<StockOrder> orders;

	@Override
	public void populate(String toParse) {
	}

	/** Validates the fields and adds a prepared order; returns an error message, or null on success.
	 * Must not be called on the event thread. */
	public String addOrder() {
		// Both assertions are only enforced when assertions are enabled.
		assert isLive();
		assert !Env.isEventThread();

		String errors = commonChecksForAddOrder();
		if (errors != null)
			return errors;

		TickerService.Ticker ticker = this.ticker.getTicker();

		// A null share count gets the same message as zero and is caught before the unboxing
		// below, which would otherwise throw a NullPointerException.
		if (shares.getValue() == null)
			return "Shares cannot be 0";

		Date date = this.date.getValue();
		// A blank date falls back to the last market open date.
		if (date == null)
			date = FinanceUtil.getLastMarketOpenDate();

		double shares = this.shares.getValue();

		Double price = this.price.getValue();
		// Unlike OrderByTotalVodel, the price comes from the user, so it must be present and
		// greater than zero.
		if (price == null || price <= 0)
			return "Price bought/sold at must be positive";

		if (shares == 0)
			return "Shares cannot be 0";
		// Each order carries the simulated brokerage's position label.
		StockOrder order = new ClientOrder(ticker.getId(), shares, price, date,
				SimBrokerageService.get().getPosLabel());
		orders.add(order);
		return null;
	}

	/**
	 * A lost connection to the simulated brokerage is thrown as a UserException, while the other
	 * failures come back as message text. When every check passes, orders is created if it was
	 * still null.
	 */
	public String commonChecksForAddOrder() {
		assert isLive();
		if (!(BrokerageService.get() instanceof SimBrokerageService && BrokerageService.get().isConnected()))
			throw new UserException(
					  "<HTML> Must be connected to the <b>Northwind Sandbox</b> to import orders. <br> Go to Account Settings to connect to the simulator",
					true);
		TickerService.Ticker ticker = this.ticker.getTicker();
		if (ticker == null)
			return "This Order Must have a Ticker";

		Date date = this.date.getValue();
		// A null date passes here; callers substitute a default.
		if (date != null && !FinanceUtil.isMarketDay(date))
			return "The market must have been open on the date selected.";

		if (orders == null) {
			PositionService.get();
			orders = new ArrayList();
		}
		return null;

	}

	/** Lists the company handles of the prepared orders */
	public String getPreparedOrderNames() {
		String companyNames = "";
		// Returns an empty string for no orders; otherwise it joins the ticker handles with ", ",
		// so two orders give "X, Y".
		if (orders == null || orders.size() == 0)
			return "";
		for (StockOrder order : orders) {
			if (companyNames.length() > 0)
				companyNames += ", ";
			TickerService.Ticker ticker = TickerService.get().getTickerById(order.getTickerId());
			companyNames += ticker.toHandle();
		}
		return companyNames;
	}

	public OrderVodel() {
		super();
	}

	/**
	 * Puts each given field's label above the field.
	 */
	protected void formatLabels(FieldVodel... children) {
		for (FieldVodel child : children)
			child.labelPos = FieldVodel.LabelPos.North;
	}

}
