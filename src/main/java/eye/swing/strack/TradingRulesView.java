/*
 * Renders the backtest trading-rules panel as a two-column grid: max holdings and the
 * trading-model button on the left, and benchmarks above the backtest options on the right. The
 * rebalance, stop-gain and stop-loss refs are kept in customChecks. This lets
 * checkForCustomUpdates refresh their custom-term state when terms are added or removed. Setting a
 * positive max holdings creates a global order_by term if one is missing, while zero or negative
 * values clear the field.
 */
package eye.swing.strack;

import eye.page.stock.EditorPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.page.stock.RefVodel;
import eye.page.stock.TradingRulesVodel;
import eye.prop.OpType;
import eye.swing.AbstractView;
import eye.swing.ColorService;
import eye.swing.FieldView;
import eye.swing.S;
import eye.swing.pick.TradingModelButton;
import eye.swing.stock.EditorView;
import eye.swing.stock.TickerListView;
import eye.swing.widget.EyePanel;
import eye.util.swing.EyeTitledBorder;
import eye.util.swing.MigUtil;
import eye.vodel.page.Env;
import eye.vodel.term.Ops;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.util.ArrayList;
import java.util.List;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * view for backtest trading rules
 */
public class TradingRulesView extends AbstractView<TradingRulesVodel> {

	// we need to know when one is added or removed
	List<TradingRefView> customChecks= new ArrayList<>();

	/**
	 * Callers run this after custom terms change, so each tracked ref switches between dropdown
	 * and custom mode.
	 */
	public void checkForCustomUpdates() {
		for (TradingRefView custom : customChecks)
			custom.checkForCustom();
	}

	public void display() {
		// Runs NavService.ready before rendering, because the rebalance ref may load its default
		// template node from NavService.
		NavService.get().ready();

		setUI(ColorService.sexyControlUI.copy());
		setLayout(new MigLayout(new LC().fill().width("95%")));

		EyePanel backtest = createBacktestOptions();
		EyePanel benchmarks = createBenchmarkOptions();
		EyePanel maxHolding = createMaxHoldingsOption();

		TradingModelButton tmButton = new TradingModelButton();
		// Cells are (column, row): the trading-model button sits under max holdings, and backtest
		// spans the rows below benchmarks.
		add(tmButton, new CC().cell(0, 1).growX().alignY("top").pad("0 0 10 0"));
		add(benchmarks, new CC().cell(1, 0).grow());
		add(backtest, new CC().cell(1, 1).spanY().grow());
		add(maxHolding, new CC().cell(0, 0).growX());
	}

	protected EyePanel createBacktestOptions() {
		EyePanel backtest = new EyePanel(new MigLayout(new LC().fillX().fillY()));

		backtest.setBorder(new EyeTitledBorder("Backtest Trading Rules"));

		// An empty, editable rebalance ref is filled first from the "Rebalance Quarterly" load
		// node.
		RefView rebalance = render(vodel.rebalance, "Rebalance Quarterly");
		RefView stopGain = render(vodel.stopGain);
		RefView stopLoss = render(vodel.stopLoss);
		// All three refs must render as TradingRefView, or addCustomChecks fails on the cast.
		addCustomChecks(rebalance, stopGain, stopLoss);

		FieldView tradingCosts = (FieldView) renderChild(vodel.tradingCost);

		// Each cell takes a copy of the shared options, so setting a cell position does not change
		// the template.
		CC options = new CC().alignX("left").maxWidth("300");
		backtest.add(rebalance, MigUtil.copy(options).cell(0, 0));
		backtest.add(tradingCosts, MigUtil.copy(options).cell(1, 0));
		backtest.add(stopLoss, MigUtil.copy(options).cell(0, 1));
		backtest.add(stopGain, MigUtil.copy(options).cell(1, 1));
		return backtest;
	}

	protected EyePanel createBenchmarkOptions() {
		EyePanel backtest = new EyePanel(new MigLayout(new LC().fillX()));
		backtest.setBorder(new EyeTitledBorder("Backtest Benchmarks"));

		TickerListView benchmarks = (TickerListView) render(vodel.benchmarks);

		FakeTickersView fake = (FakeTickersView)  render(vodel.fakeTickers);

		// Minimum, preferred and maximum width are all 45%, so the two lists split the row evenly.
		CC cc = new CC().width("45%:45%:45%");
		backtest.add(benchmarks, cc);
		backtest.add(fake, cc);

		return backtest;
	}

	private void addCustomChecks(RefView... checks) {
		for (RefView check : checks)
			customChecks.add((TradingRefView) check);
	}

	private EyePanel createMaxHoldingsOption() {
		FieldView view = (FieldView) render(vodel.maxHoldings);
		// Events from code are ignored, so the setValue(null) below does not re-enter this
		// handler.
		vodel.maxHoldings.addValueChangeHandler(e -> {
			if (!e.userInput)
				return;
			Integer value = ((TradingRulesVodel) vodel).maxHoldings.getValue();

			// A null, zero or negative value clears the field without firing events.
			if (value != null && value > 0) {
	    		TermVodel v = (TermVodel) Env.get("order_by");
	    		// a positive max holdings needs an order_by term, create one if missing
	    		if (v == null) {
	    			TermVodel term = new ValueTermVodel();
					term.setLocal(false);
		    		term.setName("order_by");
		    		term.becomeOp(Ops.getValueFor(OpType.numOp));
		    		EditorView<EditorPage> editorView = (EditorView<EditorPage>) S.root;
					editorView.createVarTab(term);
	    		}
			} else
				((TradingRulesVodel) vodel).maxHoldings.setValue(null, false);
		});
		return view;
	}


	private RefView render(RefVodel ref) {
		return (RefView) renderChild(ref);
	}
	private RefView render(RefVodel ref, String key) {
		// Read-only or already populated refs keep their content; the assert checks that the named
		// node exists.
		if (ref.isEmpty() && !ref.isReadOnly()) {
			LoadTreeVodel.LoadNode node = NavService.get().getLoadNode(key);
			assert node != null : key + " is null";
			ref.populate(node, false);
		}
		return (RefView) renderChild(ref);
	}

}
