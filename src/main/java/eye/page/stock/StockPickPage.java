/*
 * Designs a stock pick from a ticker, a trading model reference and a strategy. onNewRecord
 * chooses one of three setups. A model with a record id loads through StockPickDataService. A
 * model with data but no id imports its strategy and the filter held in Env. Otherwise a default
 * ticker with a buy-and-hold model is used. Any change of trading model opens a fresh, dirty copy
 * of the page, and the tear sheet is filled later by a task queued with NavService, which is
 * skipped if another page has loaded meanwhile.
 */
package eye.page.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.client.yaml.StockPickDataService;
import eye.client.yaml.StrategyDatum;
import eye.service.ServiceUtil;
import eye.transfer.EyeData;
import eye.transfer.EyeType;
import eye.util.logging.Log;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

@SuppressWarnings("serial")
public class StockPickPage extends StrackPage {

	public final RefVodel tradingModel;

	/**
	 * Applied to the summary's security and symbol field in createScaffold, and carried into
	 * copies by newInstance.
	 */
	public boolean readOnlyTicker = true;

	public StockPickPage() {
		super("Pick", "Stock Pick Designer");
		dataPath = "StockPick";
		tradingModel = add(new RefVodel("tradingModel", EyeType.tradingModel));

		setInitialDocks("Results Overview");
		assert getLabel() != null;
	}

	public void applyChoices(EyeData data) {
		strategy.applyChoices(data);
		StockPickSummaryVodel summary = (StockPickSummaryVodel) this.summary;
		summary.applyChoices(data);
		// Clears hasChoice once both the strategy and the summary hold the choices.
		hasChoice = false;
	}

	/** leaves the page right away */
	@Override
	public void canLeavePage(Runnable after) {
		after.run();
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.stockPick;
	}

	@Override
	public String getTitle() {
		return getLabel() + " Stock Pick";
	}

	@Override
	public String getTradingModelLabel() {
		return tradingModel.getLabel();
	}

	@Override
	public boolean isNewRecord() {
		return false;
	}

	@Override
	public PageVodel newInstance(boolean copyCrumbs) {
		StockPickPage page = (StockPickPage) super.newInstance(copyCrumbs);
		assert summary != null;
		assert ((StrackSummaryVodel) summary).sec != null;
		assert ((StrackSummaryVodel) summary).sec.tickerId != null;
		// The copy gets this page's ticker id, trading model and read-only flag.
		page.setTicker(((StrackSummaryVodel) summary).sec.tickerId.getValue());
		page.tradingModel.copyFrom(tradingModel);
		page.readOnlyTicker = readOnlyTicker;
		return page;
	}

	@Override
	public void onLoadRecord() {
		String ticker = ((StrackSummaryVodel) summary).sec.tickerName
		        .getValue();
		assert ticker != null;
		// update pushes the symbol into the summary before the base class finishes loading.
		update(ticker);
		setLabel(ticker); // page label
		super.onLoadRecord();
	}

	public void update(String ticker) {
		setTicker(ticker);
		((StockPickSummaryVodel) summary).updateFromPage();
	}

	@Override
	protected void conf(Env env, PageVodel.Mode mode) {
		super.conf(env, mode);
		// onNewRecord casts Env's data service to StockPickDataService, so it relies on this
		// replacement.
		ServiceUtil.replaceService(new StockPickDataService(), false);
	}

	@Override
	protected void createScaffold() {
		super.createScaffold();
		((StrackSummaryVodel) summary).sec.setReadOnly(readOnlyTicker);
		((StrackSummaryVodel) summary).sec.tickerName
		        .setReadOnly(readOnlyTicker);
		// RefVodel appends this suffix to the tear sheet's record label.
		tearSheet.suffix = "Tear Sheet";
		tearSheet.useParentScroll = true;
		loadTearSheet();
	}

	@Override
	protected void createStrategy() {
		super.createStrategy();
		strategy.saved = true;
	}

	@Override
	protected StockPickSummaryVodel createSummary() {
		// a new trading model opens a fresh, dirty copy of this page
		tradingModel.addValueChangeHandler(e -> {
			StockPickPage page = (StockPickPage) newInstance(true); // copy crumbs
			page.clearRecord();
			page.setDirty(true);
			page.run();
		});
		return new StockPickSummaryVodel("My Stock Pick");
	}

	protected void importFromPickFilter() {
		assert strategy.getChildren().contains(buyInto);
		assert strategy.getChildren().contains(sellOut);
		// Loads the strategy sub-record stored in the trading model's data into the strategy tree.
		EyeData strat = (EyeData) tradingModel.getRecordData().get("strategy");
		new StrategyDatum().load(strategy, strat);

		TermVodel filterRef = (TermVodel) Env.get("filter");
		if (filterRef != null) {
			// buy on the filter, sell on its negation
			ValueTermVodel child = (ValueTermVodel) buyInto.getChild(0);
			child.setValue(filterRef, false);
			// buyInto takes the filter in its first child, but sellOut takes it one level deeper,
			// inside its first child.
			ValueTermVodel notValue = (ValueTermVodel) sellOut.getChild(0)
			        .getChild(0);
			notValue.setValue(filterRef, false);
		} else {
			createDefaultTradingModel();
		}
	}

	@Override
	protected void loadTearSheet() {
		// The page hash taken at queue time lets the deferred task tell whether the page has
		// changed.
		int hash = Env.getPageHash();
		NavService.get().addPending(() -> {
			// skip if another page was loaded meanwhile
			if (hash != Env.getPageHash()) {
				return;
			}
			if (tearSheet.isEmpty()) {
				try {
					PageVodel parent = NavService.get().getParentPage();
					if (parent instanceof FilterPage) {
						FilterPage filter = (FilterPage) parent;
						if (filter.isRendered()) {
							// push tear sheet from filter page if we came from
							// there
							EyeRef ref = filter.tearSheet.getValue();
							if (ref != null && !ref.isEmpty()) {
								tearSheet.setValue(ref, false);
							}
						}
					}
				} catch (Throwable e) {
					// A failed parent lookup is only logged, so the user's own tear sheet is still
					// used as the fallback.
					Log.info(e);
				}

				if (tearSheet.isEmpty()) {
					// otherwise use the user's own tear sheet
					tearSheet.setValue(
					        EqClientAuthService.get().getUserTearSheet(), false);
				}
			}
			assert tearSheet.getValue() != null;
		});
	}

	@Override
	protected void onNewRecord() {
		StockPickSummaryVodel summary = (StockPickSummaryVodel) this.summary;
		// An id means a saved model, loaded by the data service; data without an id comes from a
		// pick filter.
		if (tradingModel.getRecordId() != null) {
			assert getTicker() != null;
			StockPickDataService data = (StockPickDataService) Env
			        .getDataService();
			data.loadFromTradingModel();
		} else if (tradingModel.getRecordData() != null) {
			assert getTicker() != null;
			update(getTicker());
			super.onNewRecord();

			importFromPickFilter();
		} else {
			if (getTicker() == null) {
				// default ticker
				setTicker("GE");
			}
			super.onNewRecord();

			createDefaultTradingModel();
			update(getTicker());
		}
		assert getTicker() != null;
		summary.update();
		// The setup writes are not user edits, so the dirty and out-of-date flags are reset last.
		setDirty(false);
		setOutOfDate(false);
		pageWatch.report("end setup from data");
	}

	private void createDefaultTradingModel() {
		((EyeRef)tradingModel.getValue()).recordName = "buyAndHold";
		((EyeRef)tradingModel.getValue()).recordLabel = "Buy and Hold";
		((EyeRef)tradingModel.getValue()).recordDescription = "<HTML>Buy the security and keep it forever...<br> Click on <b> Buy and Hold </b> to change your trading model.</HTML>";
		ValueTermVodel buyIntoValue = (ValueTermVodel) buyInto.getChild(0);
		// Setting buyInto's first term to true makes the buy condition always hold.
		buyIntoValue.setValue(true, false);
	}
}
