/*
 * Builds the stock screener page. Creating the strategy adds a filter root term. Creating the
 * scaffold adds a read-only PickMapVodel of tickers with a chosen-on/returned-on date range, plus
 * a default tear sheet reference whose changes are copied into tearSheet. Loading a record finds
 * the score and filter terms, locks the filter, and resets both date-range ends to today. Drilling
 * into a stock opens a StockPickPage using the page's saved trading model, or an in-memory one
 * built from the filter, an optional rebalance schedule and the strategy's var roots.
 */
package eye.page.stock;

import eye.client.yaml.StrategyDatum;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.page.Env;
import eye.vodel.term.ImportProp;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.util.Date;
import java.util.List;

/** 
 * This contains two main components:  the map of tickers and the filter
 */

public class PickFilterPage extends FilterPage<PickFilterSummaryVodel> {

	/** The default number of months back to occur */
	public int scoringMonths = -3;

	public EyeRef defaultWatchlist;

	/** Default tear sheet of the screener; changes are copied to the tear sheet */
	public RefVodel defaultTearSheet;

	public PickFilterPage() {
		super();
		setName("PickFilterPage");
		dataPath = "PickFilter";
		setInitialDocks("Editor Results");
	}

	@Override
	public String getHtmlOverview() {
		// The report heading uses the backtest chart's range when the backtest has data; otherwise
		// it uses the ticker map's range.
		String html = summary.getHtmlOverview();
		StringBuilder accum = new StringBuilder();
		accum.append(html);
		if (backtest.hasData()) {
			accum.append("<h3>Report for " + backtest.chart.range.toHtml()).append("</h3>");
		} else
			accum.append("<h3>Report for " + getRange().toHtml() + "</h3>");

		trading.toHtml(accum);

		return accum.toString();
	}

	public DateRangeVodel getRange() {
		// The cast relies on createScaffold having set tickers to a PickMapVodel.
		return ((PickMapVodel) tickers).range;
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.pickFilter;
	}

	@Override
	public void onLoadRecord() {
		super.onLoadRecord();
		// The score term is optional here, while the filter below is required.
		TermVodel score = (TermVodel) Env.get("score");
		if (score != null)
			score.setToolTip(
					"<HTML>Return score applied to all securities that match your filter.   <br>For return scores that do not range between 0 and 2, adjust the Bad/Great return fields.");

		TermVodel filter;
		try {
			// Env.require throws IllegalStateException when no filter exists. The error goes to
			// the admin report and the assertion fails when assertions are enabled; otherwise a
			// new filter is created so the settings below still apply.
			filter = (TermVodel) Env.require("filter");
		} catch (IllegalStateException e) {
			ServiceEnv.get().adminReport(e);
			assert (false) : "Cannot find filter";
			// tolerates a missing filter by creating a new one
			filter = createFilter();
		}
		filter.readOnlyVar = true;
		filter.setNailedDown(true);
		filter.setToolTip("Filter used to determine if a security should be included in your results");
		// Both range ends are reset to today on every load, replacing any dates set earlier.
		customizeDates();
	}

	/** "Drill down" into a stock. */
	@Override
	public final StockPickPage prepareForStockPick(String tickerId) {
		String ticker = tickerId;
		StockPickPage stockPick = new StockPickPage();
		stockPick.setTicker(ticker);
		// A trading model with no record id has nothing saved to reuse, so a slave model is built
		// in memory from this screener's terms.
		if (getTradingModel().getRecordId() == null) {
			EyeRef rec = createSlaveTradingModel();
			assert (rec.recordData != null);
			stockPick.tradingModel.setValue(rec, false);
			assert (rec == stockPick.tradingModel.getValue());
			assert (rec.recordData != null);
		} else
			stockPick.tradingModel.setValue(getTradingModel().getValue(), false);

		stockPick.browsing = true;
		return stockPick;
	}

	/**
	 * Adds the filter under screenRoot, so createStrategy must already have set screenRoot.
	 */
	protected ValueTermVodel createFilter() {
		ValueTermVodel filter = new ValueTermVodel(OpType.boolOp);
		filter.setName("filter");
		filter.setToolTip("Filter used to determine if a security should be included in the securities window");
		filter.setLocal(false);
		screenRoot.add(filter);
		return filter;
	}

	@Override
	protected void createScaffold() {
		super.createScaffold();
		// The ticker map must exist before customizeDates, which casts tickers to PickMapVodel.
		PickMapVodel tickers = new PickMapVodel("tickers");
		this.tickers = tickers;
		add(this.tickers);
		customizeDates();
		if (isNewRecord())
			setInitialDocks("Tools Editor");

		defaultTearSheet = add(new RefVodel("meta-tearSheet", EyeType.macro));
		defaultTearSheet.setLabel("Default Screener Tear Sheet");
		defaultTearSheet.setDefaultContent("Add Tear Sheet");
		defaultTearSheet.setInstructions(
				"<HTML>A tear sheet summarizing important information about a stock." );
		// Copies every default tear sheet change into tearSheet, passing on whether it came from
		// user input.
		defaultTearSheet.addValueChangeHandler(event -> {
			EyeRef value = defaultTearSheet.getValue();
			tearSheet.setValue(value, event.userInput);
		});
	}

	@Override
	protected void createStrategy() {
		super.createStrategy();
		screenRoot = new RootTermVodel("root", Ops.FILTER_ROOT.getLabel(), null,
				Ops.FILTER_ROOT);
		strategy.add(screenRoot);
		strategy.setLabel(AuthService.get().getUserLabel() + "'s Default Stock Filter");
	}

	@Override
	protected PickFilterSummaryVodel createSummary() {
		header.setLabel("Stock Screener");
		return new PickFilterSummaryVodel("summary",
				"<HTML>Add a description of your stock screener <b>here</b>. <br/> Please read our <a href=StockScreenerQuickStartOverview> quick start guide </a> to learn how to create Stock Screeners  </HTML>");
	}

	@Override
	protected void createTearSheet() {
		tearSheet = add(new RefVodel("tearSheet", EyeType.macro));
		tearSheet.setDefaultContent("Set tear sheet");
		tearSheet.setLabel("Tear Sheet");
	}

	@Override
	protected void onNewRecord() {
		// The filter is created before the superclass handles the new record.
		createFilter();
		super.onNewRecord();
	}

	/**
	 * Creates a model applying to the individual securities.  Instead of scanning, this looks for a successful
	 * screen and buys.
	 */
	private EyeRef createSlaveTradingModel() {
		// The record receives the rebalance variable if one exists, then the filter saved as a
		// root, then each of the strategy's var roots.
		EyeRef ref = new EyeRef(EyeType.tradingModel);
		EyeRecord record = new EyeRecord();

		// We need to add the rebalance item locally.
		if (Env.get("ref-rebalance") != null) {
			RootTermVodel varRoot = new RootTermVodel(Ops.VAR_ROOT);
			varRoot.setName("root-screener-rebalance");
			RefVodel rebalanceRef = (RefVodel) Env.get("ref-rebalance");
			Prop rebalanceVar = ImportProp.importRef(rebalanceRef.getValue());
			ValueTermVodel child = new ValueTermVodel(rebalanceVar);
			child.setName("plot-0_is_rebalance");
			child.setToolTip("The Screener's Rebalance Schedule");
			child.setLocal(false);
			varRoot.add(child);
			StrategyDatum.saveRootTerm(strategy, record, varRoot);
		}
		TermVodel filter = (TermVodel) Env.require("filter");
		StrategyDatum.saveVarAsRoot(strategy, record, filter);

		// Only var roots are copied; other root terms of the strategy are skipped.
		List<RootTermVodel> terms = strategy.getRootTerms();
		for (RootTermVodel child : terms)
			if (child.isVarRoot())
				StrategyDatum.saveRootTerm(strategy, record, child);

		ref.recordData = record;
		// The label and description embed this page's label, so the model names the screener it
		// came from.
		ref.recordLabel = "Member of " + getLabel();
		ref.recordDescription = "Buys when your stock is a member of the " + getLabel()
				+ " Stock Screener";
		return ref;
	}

	/** Sets both ends of the date range to today. */
	private void customizeDates() {
		// Both ends get the same pure date, so the range starts empty, from today to today.
		PickMapVodel tickers = (PickMapVodel) this.tickers;
		Date to = DateUtil.getPureDate();
		tickers.range.high.setValue(to, false);
		Date from = DateUtil.getPureDate();
		tickers.range.low.setValue(from, false);
	}

}
