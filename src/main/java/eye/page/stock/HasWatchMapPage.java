package eye.page.stock;

import eye.client.service.stock.ClientPositionService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

/** A page that has tickers and can "model them" like the OperationN page */
public abstract class HasWatchMapPage<SummaryType extends FilterSummaryVodel> extends FilterPage<FilterSummaryVodel> {

	/** automatically buy these stocks */
	public TickerListVodel whitelist;

	/**
	 * are any dates in the past? Users are asked if they are looking at
	 * history. This is only to disable buttons like Sell,enable whitelist drag
	 */
	public abstract boolean isInPast();

	public boolean isTrading() {
		// Checks the current Env page, not this page, for a new record.
		return  !browsing && !Env.getPage().isNewRecord();
	}

	
	/**
	 * make sure nobody buys this stock
	 */
	public abstract void neverBuy(String tickerId);

	// ******************************* util

	@Override
	public StockPickPage prepareForStockPick(String tickerId) {
		WatchPickPage stockPick = new WatchPickPage();
		String ticker = tickerId;
		stockPick.setTicker(ticker);
		// A saved trading model is reused. With no variable roots an empty trading model ref is
		// used. Otherwise an unsaved ref carries the strategy roots in its record.
		if (getTradingModel().getRecordId() != null) {
			stockPick.tradingModel.setValue(getTradingModel().getValue(), false);
		} else if (strategy.getVarRoots().size() == 0) {
			stockPick.tradingModel.setValue(new EyeRef(EyeType.tradingModel), false);
		} else {
			EyeRef ref = new EyeRef(EyeType.tradingModel);
			EyeRecord record = new EyeRecord();
			prepareStockPickRecord(record);
			ref.recordData = record;
			stockPick.tradingModel.setValue(ref, false);
		}
		// The pick page opens browsing and as a slave, and is kept in slavePick.
		stockPick.browsing = true;
		stockPick.setSlave(true);
		slavePick = stockPick;
		return stockPick;

	}
	@Override
	protected void conf(Env env, PageVodel.Mode mode) {

		super.conf(env, mode);
		env.ensureService(ClientPositionService.class);

	}

	@Override
	protected void createScaffold() {
		// The inherited scaffold runs first, so the whitelist comes after the backtest.
		super.createScaffold();
		whitelist = add(new TickerListVodel("whitelist"));
		whitelist.setLabel("Handpicked Stocks(bought even if they don't match)");
		whitelist.inputLabel = "<HTML>Add stocks or ETFS below. <br>"
				+ "<i>Use  commas to add multiple tickers.";
		whitelist.emptyText = "Click to add stocks";
		whitelist.setToolTip("<HTML><h3>Add individual stocks </h3> " + "Click to add/remove stocks");
		loadTearSheet();

	}
}
