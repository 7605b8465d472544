/*
 * Base for stock-screener pages. Its scaffold adds a read-only current-security field, trading
 * rules, a tear sheet and a backtest, and its strategy is a fresh StrategyVodel. The backtest
 * chart decides whether the first update runs: a page whose backtest already has rows skips it.
 * prepareStockPickRecord copies selected root terms of the strategy into a record for a stock-pick
 * page built by subclasses.
 */
package eye.page.stock;

import eye.client.yaml.StrategyDatum;
import eye.service.stock.TickerService;
import eye.transfer.EyeRecord;
import eye.util.collection.ListUtil;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.term.OpService;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;

import java.util.List;
import java.util.concurrent.Future;

/** A stock screener */
public abstract class FilterPage<SummaryType extends FilterSummaryVodel> extends DataEditorPage<SummaryType>	 {

	/**
	 * the root object of actual and active silver terms inside us, the
	 * biggie....
	 * 
	 * null until a formula is set up onto us
	 */
	
	public RootTermVodel screenRoot;


	public TickerMapVodel tickers;
	public SecVodel currentSec;
	public TradingRulesVodel trading;
	public BacktestVodel backtest;
	public PageVodel slavePick;
	public EyeRef slaveTradingModel;	
	public int popupTabIndex = 0;
	
	public static FilterPage get() {
		// Casts the current page, so it throws ClassCastException when that page is not a
		// FilterPage.
		return  (FilterPage) Env.getPage();
	}

	


	// **************************** Actions
	
	@Override
	public void doFirstUpdate(Future realWorker) {
		
		if (!isBacktested()) {
			super.doFirstUpdate(realWorker);
		}
	}
	

	
	// **************************** Peek


	@Override
	public ToolTreeVodel ensureControlTree() {
		return Env.ensureGlobal(FilterControlTreeVodel.class);
	}
	
	public List<String> getHiddenColumns() {
		// Column names kept out of view in ticker tables.
		return ListUtil.createArray("TickerId", "cat-index", TickerService.ROW_ID,
				"active", "PickId", "reason", "weight",
				"watchlist-type", "BeginDate",
				"EndDate", "stop_loss", "stop_gain", "Exchange");
	}
	
	@Override
	public String getHtmlOverview() {
		return ((FilterSummaryVodel) summary).getHtmlOverview();
	}
	
	public TickerMapVodel getPrimaryTickers() {
		return tickers;
	}
	
	public RefVodel getTradingModel() {
		return trading.tradingModel;
	}
	
	public boolean isBacktested() {
		// Any row in the backtest chart counts as backtested, so the inherited first update is
		// skipped.
		return backtest.chart.getRowCount() > 0;
	}
	
	@Override
	public boolean isHomeFor(PageVodel vodel) {
		return  vodel instanceof FormulaPage;
	}



	public boolean isScoreCustom() {
		// Custom score means the environment holds a "score" value.
		return  Env.get("score") != null;
	}



	// ********************************* Modify

	public abstract StockPickPage prepareForStockPick(String tickerId);

	
	public void setTradingModel(RefVodel tradingModel) {
		trading.tradingModel = tradingModel;
	}
	
	// ************************** Util



	@Override
	protected void createScaffold() {
		// The current security is read-only and excluded from out-of-date checks; this override
		// does not call the inherited scaffold.
		currentSec = add(new SecVodel("currentSec", true));
		currentSec.setReadOnly(true);
		currentSec.setIgnoreForOutOfDate(true);
		trading = add(new TradingRulesVodel());
		createTearSheet();
		backtest = add(new BacktestVodel());
	}
	
	@Override
	protected void createStrategy() {
		OpService.get();
		strategy = new StrategyVodel();
		add(strategy);  

	}

	protected void prepareStockPickRecord(EyeRecord record) {
		// Only variable roots and CUZ_ROOT roots are saved into the record; other roots are left
		// out.
		for (RootTermVodel child : strategy.getRootTerms()) {
			if (child.isVarRoot() || child.op.equals(Ops.CUZ_ROOT)) {
				StrategyDatum.saveRootTerm(strategy, record, child);
			}
		}
	}
}
