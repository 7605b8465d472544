/*
 * Opens a dialog that summarizes the page's trading rules, lets the user pick a date range and
 * starts a backtest through the owning BacktestView. createContent builds the panel and checks
 * S.root.shouldStart. It then copies the chart's data range into dialogRange, and either calls run
 * at once (auto-run or read-only range) or waits for the Run button. run writes the chosen range
 * into the chart's range and calls view.callBacktest; the started flag lets the second and later
 * calls only report a message. Cancelling goes through view.cancel before the base cancel, and
 * screener pages get an extra button that cancels and queues the backtest as a background task.
 */
package eye.swing.stock;

import com.jidesoft.dialog.ButtonPanel;

import eye.client.service.wizard.TipRotatorPanel;
import eye.client.service.wizard.TipRotatorService;
import eye.client.yaml.HasAccountDataService;
import eye.page.stock.BacktestVodel;
import eye.page.stock.EyeRef;
import eye.page.stock.FilterPage;
import eye.page.stock.RefVodel;
import eye.page.stock.TradingRulesVodel;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.common.DateRangeView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeRecord;
import eye.util.NumberUtil;
import eye.util.swing.EyeLabel;
import eye.util.swing.EyeTitledBorder;
import eye.util.swing.ImageUtil;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.page.Env;

import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;

public class BacktestDialog extends EyeDialog {

	/**
	 * Owner that issues and cancels the server request; this dialog only gathers the range and
	 * delegates to it.
	 */
	public BacktestView view;
	// only start once, even if run multiple times
	boolean started;
	/**
	 * Spinner label, hidden while waiting for the user to press Run and shown again when run
	 * starts.
	 */
	JLabel loading;

	/**
	 * The chart's range; on run it receives the dates chosen in dialogRange.
	 */
	DateRangeVodel dateRange;
	/**
	 * Editable copy of the range shown in the dialog, taken from the backtest vodel in
	 * createContent.
	 */
	DateRangeVodel dialogRange;

	/**
	 * Set by BacktestView.startBacktest; when true and the chart is already rendered,
	 * createContent starts the run without waiting for the Run button.
	 */
	public boolean autoRun = true;

	private TipRotatorPanel tips;

	/**
	 * Hides the OK button once a run has begun or is about to begin, so the user cannot press Run
	 * again.
	 */
	public void updateRunButton() {
		okButton.setVisible(false);
	}

	@Override
	protected void addMoreButtons(ButtonPanel buttonPanel) {
		if (view.isScreener) {
			buttonPanel.addButton(new EyeButton("Run in Background") {

				@Override
				public void actionPerformed(ActionEvent e) {
					BacktestDialog.this.callCancel();

					new LazyAction() {
						@Override
						public void run() {
							HasAccountDataService dataService = (HasAccountDataService) Env.getDataService();
							EyeRecord update = dataService.createBacktestUpdateRecord();
							if (dialogRange != null) {
								update.set("backtestBegin", dialogRange.getBeginDate());
								update.set("backtestEnd", dialogRange.getEndDate());
							}
							view.backtestRequest = update;
							view.runInBackground("Run Backtest in background");
						}
					};
				}
			}.asRaised(), "HELP");
		}
	}

	public BacktestDialog(BacktestView view) {
		this.view = view;
	}

	@Override
	public void callCancel() {
		// The view's request and worker are cancelled before the dialog itself is closed.
		view.cancel();
		super.callCancel();
	}

	@Override
	protected JComponent createContent() {
		setTitle("Backtest");
		loading = new JLabel(ImageUtil.getIcon("lib/images/loading.gif"));
		new MigPanel();
		MigPanel cur = new MigPanel(MigPanel.layoutLC().height("400px").width("700px").fill());
		this.cur = cur;
		cur.setUI(ColorService.editorUI.copy());
		cur.north(loading);
		if (view.isScreener) {
			cur.north(new EyeLabel()
					.text("<HTML> <b> WARNING: </b> Backtesting can be slow. Use the <b>Run in background </b> option if you want to continue working while waiting for your backtest."));
		} else {
			cur.north(new EyeLabel()
					.text("<HTML> <b> WARNING: </b> Backtesting can be slow. Feel free to open another copy of Equities Lab,  check your mail, chat with friends, browse the web while you wait. <br/> <br/> P.S. because this is a homework, we saved your work in progress."));
		}

		addReport(cur);
		BacktestVodel back = view.vodel;

		// When starting is refused, a page validation message wins, then the two-updates message,
		// then a generic one; the dialog is cleaned up and null is returned instead of a panel.
		if (!S.root.shouldStart(true)) {
			String validate = Env.getPage().validate();
			if (validate != null) {
				ServiceEnv.report(validate);
			} else {
				if (S.root.isPreparingUpdate()) {
					// two simultaneous updates going on
					ServiceEnv.report("two backtests/updates started at once, try again");
				} else {
					ServiceEnv.report("Sorry, your backtest couldn't be started yet, try again");
				}
			}
			cleanup();
			return null;
		}
		try {
			dateRange = ((BacktestVodel) view.vodel).chart.range;
			assert dialogRange == null;
			// remember, clears it, even though chart line remains
			dialogRange = ((BacktestVodel) view.vodel).dialogRange;
			dialogRange.clearWidget();
			dialogRange.setValue(dateRange.dataLow.getValue(), dateRange.dataHigh.getValue(), false);
			// Example: chart rendered and autoRun true runs immediately; a read-only range runs
			// immediately even with autoRun false. Otherwise the OK button becomes Run, the
			// spinner is hidden and preparingUpdate is cleared so the wait does not block other
			// updates.
			if ((back.chart.isRendered() && autoRun) || dateRange.isReadOnly()) {
				updateRunButton();
				dialogRange.setReadOnly(true);
				// no UI
				run();
			} else {
				dialogRange.setReadOnly(false);
				okButton.setText("Run");
				loading.setVisible(false);
				S.root.setPreparingUpdate(false);
			}
			// The editable range widget is docked south, labelled with the chart range's label.
			DateRangeView dateRangeView = (DateRangeView) SwingRenderingService.get().ensureWidget(dialogRange);
			cur.add(new EyePanel(dateRangeView, dateRange.getLabel()), new CC().dockSouth());

			tips = new TipRotatorPanel();
			// Tips stay hidden until a run has started; run reveals them later.
			tips.setVisible(started);
			cur.add(tips, new CC().growX().gapBefore("2").gapAfter("2"));
		} catch (Throwable e) {
			// unable to render UI
			ServiceEnv.report(e);
			S.root.setPreparingUpdate(false);
		}
		return cur;
	}

	@Override
	protected boolean run() {
		S.setEditor(null);
		S.root.setPreparingUpdate(true);
		if (!started) {
			loading.setVisible(true);
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			if (dialogRange != null) {
				// The chart range must take the dialog's dates before callBacktest so the request
				// uses them.
				dateRange.replaceDataRange(dialogRange);
			}

			view.callBacktest();
			started = true;
			updateRunButton();
			// After a 100 ms delay the tips appear only if the dialog is still showing and the tip
			// service is ready.
			new LazyAction(100) { // let it finish
				@Override
				public void run() {
					if (isShowing() && ServiceUtil.isReady(TipRotatorService.class)) {
						tips.setVisible(true);
					}
				}
			};
			return false;
		}
		ServiceEnv.report("You already have a backtest running. Try again soon");
		return true;
	}

	private void addReport(MigPanel accum) {
		// A 3x2 grid filled row by row: rebalance and stop loss, trading model and stop gain, max
		// holdings and trading cost. An empty label keeps the fifth cell when max holdings is null
		// or not positive.
		EyePanel child = new EyePanel(new GridLayout(3, 2));
		child.setBorder(new EyeTitledBorder("Trading Rules"));
		accum.addLine(child);
		FilterPage page = (FilterPage) Env.getPage();
		TradingRulesVodel vodel = page.trading;

		emitBox(vodel.rebalance, "Custom Rebalance", child);
		emitBox(vodel.stopLoss, "No Stop Loss", child);

		emitBox(vodel.tradingModel, "No Trading Model", child);
		emitBox(vodel.stopGain, "No Stop Gain", child);

		if (vodel.maxHoldings.getValue() != null && vodel.maxHoldings.getValue() > 0) {
			child.add(new JLabel("Max Holdings:" + vodel.maxHoldings.getValue()));
		} else {
			child.add(new JLabel());
		}
		JLabel tradingCost = new JLabel();
		Double cost = vodel.tradingCost.getValue();
		// Null and zero cost both show "No Trading Costs".
		if (cost != null && cost != 0) {
			tradingCost.setText("Trading costs:" + NumberUtil.formatAsPercent(cost));
		} else {
			tradingCost.setText("No Trading Costs");
		}
		child.add(tradingCost);
	}

	private void emitBox(RefVodel target, String defaultValue, EyePanel accum) {
		// When the reference is empty, the fallback text and the vodel's instructions are used;
		// otherwise the reference's label with its description as an HTML tooltip.
		EyeRef ref = target.getValue();
		String value;
		String tooltip;
		if (target.isEmpty()) {
			value = defaultValue;
			tooltip = target.getInstructions();
		} else {
			value = ref.getLabel();
			tooltip = "<HTML>" + ref.getPrettyDescription();
		}
		JLabel label = new JLabel(value);
		label.setToolTipText(tooltip);
		accum.add(label);
	}

	@Override
	public void cleanup() {
		super.cleanup();
	}

}
