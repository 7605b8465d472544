/*
 * Drives backtests for the current filter page: it opens BacktestDialog, runs the server request
 * on a ServerWorker and shows the result in a chart dock and a Positions heatmap dock built on
 * demand. startBacktest cancels any running job, stamps lastStarted and shows the dialog, whose
 * run calls callBacktest. The worker's done hands the response to populateBacktest, which builds
 * or refreshes the docks and then fills fields from the response. When the server signals a slow
 * query, screener pages are offered runInBackground, which cancels the live request and queues
 * backtestRequest as a labelled background task. backtestRequest and backtestResponse are cleared,
 * and worker replaced, at each callBacktest.
 */
package eye.swing.stock;

import com.jidesoft.dialog.ButtonPanel;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.BackChartView;
import eye.page.stock.BacktestVodel;
import eye.page.stock.FilterPage;
import eye.page.stock.PickFilterPage;
import eye.service.ServiceEnv;
import eye.swing.AbstractView;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.ServerWorker;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.treemap.BackMapView;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeRecord;
import eye.util.DateUtil;
import eye.util.FileUtil;
import eye.util.Interupt;
import eye.util.swing.ImageUtil;
import eye.vodel.backtest.BackFilterPage;
import eye.vodel.backtest.ClientBacktestService;
import eye.vodel.page.Env;
import eye.vodel.school.HomeworkFilterPage;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;

/**
 * has a point-value chart, and then a dock showing details for that point
 */
public class BacktestView extends AbstractView<BacktestVodel> {
	/**
	 * Non-null once the backtest widgets exist; isPresent relies on it.
	 */
	public EyeDock chartDock;
	public BackChartView chart;
	/**
	 * Rendered only when the Positions dock first asks for its content.
	 */
	private BackMapView map;
	protected EyeButton button;
	/**
	 * Disposed through clearDialog after the worker cleans up or a result is displayed.
	 */
	BacktestDialog dialog;
	private ServerWorker worker;
	/**
	 * Stamped by startBacktest and shown as "Started at" in the background-task dialog.
	 */
	Date lastStarted; // set for background task

	EyeDock positionsDock;

	private EyeDialog options;
	/**
	 * Computed in display: pick-filter pages that are not homework pages.
	 */
	public boolean isScreener;
	/**
	 * Record sent to the server; runInBackground queues it, and the dialog's Run in Background
	 * button can replace it.
	 */
	EyeRecord backtestRequest;
	EyeRecord backtestResponse;

	/** auto backtest */
	public void backtestUpdate() {
		// Deferred start with autoRun true, so the dialog may run without waiting for Run when the
		// chart is already rendered.
		new LazyAction() {

			@Override
			public void run() {
				startBacktest(true);
			}
		};
	}

	public void callBacktest() {
		// The chart is marked stale and the last request and response dropped before the new
		// worker is handed to doWaitingForServer.
		if (chart != null) {
			chart.setOutOfDate(true);
		}
		backtestRequest = null;
		backtestResponse = null;
		worker = new ServerWorker() {
			@Override
			public void doCleanup() {
				super.doCleanup();
				// Worker cleanup also disposes the dialog.
				clearDialog();
			}

			@Override
			protected void doInBackground() {
				try {
					HasAccountDataService dataService = (HasAccountDataService) Env.getDataService();
					backtestRequest = dataService.createBacktestUpdateRecord();
					backtestResponse = dataService.requestBacktest(backtestRequest);
				} catch (RuntimeException e) {
					RuntimeException ex = e;
					// Unwraps nested RuntimeException causes to the innermost one, so a server
					// message is found even when wrapped; e.g. a wrapper around a RuntimeException
					// whose message contains "eq_ask_again" is matched.
					while (ex.getCause() instanceof RuntimeException) {
						ex = (RuntimeException) ex.getCause();
					}
					if (ex.getMessage() != null) {
						String message = ex.getMessage();
						// The prompt is scheduled for later on the UI and Interupt is thrown to
						// end the worker instead of rethrowing; the server message is appended to
						// the prompt text.
						if (message.contains("eq_ask_again")) {
							new LazyAction() {
								@Override
								public void run() {

									if (isScreener) {
										runInBackground(
												"<HTML>Each panel takes an average of 30 seconds.   Would you like to run your screener in the background?"
														+ message);
									} else {
										ServiceEnv.report(
												"Your backtest was taking too long, so it's now being prepared for on our server. Try again in a few minutes"
														+ message);
									}
								}
							};

							throw new Interupt();
						} else if ("Your query is now being run in the background. Try back in 10 minutes to see if it is finished."
								.equals(ex.getMessage())) {
							new LazyAction() {
								@Override
								public void run() {
									if (isScreener) {
										runInBackground("<html>Your backtest is taking a while to run. Would you like to run it in the background?");
									} else {
										ServiceEnv.report(
												"Your backtest was taking too long, so it's now being prepared for on our server. Try again in a few minutes");
									}
								}
							};
							throw new Interupt();
						}
					}
					// Any other error rethrows the innermost exception, not the original wrapper.
					throw ex; // default behavior
				}
			}

			@Override
			protected void done() {
				if (Env.getPage() instanceof BackFilterPage) {
					((BackFilterPage) Env.getPage()).usingCachedValues = false;
				}
				populateBacktest(backtestResponse);
			}

		};
		S.root.doWaitingForServer(worker);
	}

	public void cancel() {
		((HasAccountDataService) Env.getDataService()).cancelBacktest();
		if (worker != null) {
			worker.cancel();
		}

	}

	/**
	 * Manual start: autoRun is false, so the dialog waits for Run unless the range is read-only.
	 */
	public EyeButton createBacktestButton() {

		button = new EyeButton() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startBacktest(false);
			}
		};

		ImageIcon refreshIcon = ImageUtil.getScaledIcon("backtest.png", 20, 20);
		button.setIcon(refreshIcon);
		button.setToolTipText("Backtest");

		return button;
	}

	public void createBacktestWidgets() {
		FilterPage page = (FilterPage) Env.getPage();
		chart = (BackChartView) SwingRenderingService.get().renderVodel(page.backtest.chart);
		// Back link so the chart can reach this view.
		chart.backtest = this;

		chartDock = S.docker.south("Backtest", "backtest.png", chart);

		assert chart.getDock() != null;
		new LazyAction() {

			@Override
			public void run() {
				// The Positions dock is registered later, and its supplier renders the heatmap
				// only when the dock needs content.
				positionsDock = S.docker.south("Positions", "table-heatmap-icon", () -> {
					map = (BackMapView) render(vodel.map);
					positionsDock.setContentPane(map);
				});
			}
		};

	}

	@Override
	public void display() {
		isScreener = (Env.getPage() instanceof PickFilterPage) && !(Env.getPage() instanceof HomeworkFilterPage);
	}

	public void displayBacktest() {
		// The first call creates the widgets; later calls re-fetch the chart widget from the page
		// vodel, re-link it and make the Backtest, Backtest Table and Positions frames available
		// again. The finally block clears the toolbar button's selection even if this throws.
		try {
			clearDialog();
			assert SwingUtilities.isEventDispatchThread();
			if (chart == null) {
				createBacktestWidgets();
			} else {
				FilterPage page = (FilterPage) Env.getPage();
				chart = (BackChartView) page.backtest.chart.getWidget();
				chart.backtest = this;
				chart.setOutOfDate(true);
				S.docker.mgr.setFrameAvailable("Backtest");
				S.docker.mgr.setFrameAvailable("Backtest Table");
				// heatmap
				S.docker.mgr.setFrameAvailable("Positions");
			}
			// Clearing out-of-date also resets the root cursor (see setOutOfDate).
			setOutOfDate(false);
			new LazyAction() {
				@Override
				public void run() {
					if (!S.docker.isShowing(EyeDock.Type.Backtest)) {
						S.docker.showFrame("Backtest");
					}
				}
			};
			onBacktaskFinish();

		} finally {
			if (button != null) {
				button.setSelected(false);
			}

		}
	}

	public boolean isPresent() {
		return chartDock != null;
	}

	public void populateBacktest(EyeRecord backtestResponse) {
		assert SwingUtilities.isEventDispatchThread();
		// Widgets are displayed before fields are populated from the response.
		displayBacktest();
		HasAccountDataService dataService = (HasAccountDataService) Env.getDataService();

		dataService.populateFields(backtestResponse);
	}

	public void runInBackground(final String message) {
		// The live request is cancelled first. If no request was ever built, a fresh update record
		// is created so the queued task has one.
		assert backtestRequest != null;
		cancel();

		if (backtestRequest == null) {
			HasAccountDataService dataService = (HasAccountDataService) Env.getDataService();
			backtestRequest = dataService.createBacktestUpdateRecord();
		}

		options = new EyeDialog() {
			JTextField backtestLabel;
			JCheckBox sendEmail;

			@Override
			protected void addMoreButtons(ButtonPanel buttonPanel) {
				// Keep Waiting closes this prompt and restarts the request from scratch with
				// callBacktest.
				buttonPanel.add(new EyeButton("Keep Waiting") {
					{
						asRaised();
					}

					@Override
					public void actionPerformed(ActionEvent e) {
						options.callCancel();

						callBacktest();
					}
				});
			}

			@Override
			protected JComponent createContent() {
				setTitle("Background Backtest");

				MigPanel content = new MigPanel();
				JLabel label = new JLabel(message);
				label.setFont(Styles.Fonts.h3);
				content.addLine(label);
				assert lastStarted != null;
				content.addLine(new JLabel("Started at " + DateUtil.taskFormat.format(lastStarted)));

				// Default label is the page's simple label made safe as a filename; per the
				// tooltip, reusing a label replaces that earlier running backtest.
				String defaultLabel = FileUtil.sanitizeFilename(Env.getPage().getSimpleLabel());

				backtestLabel = content.addTextField("Backtest label", defaultLabel,
						"<HTML>You may only have one running backtest for each label. <br>Change the label if you don't want to replace a previous backtest.");
				backtestLabel.selectAll();
				sendEmail = new JCheckBox("Send Email when complete?");
				content.add(sendEmail, new CC().newline());

				return content;
			}

			@Override
			protected boolean run() {
				backtestRequest.setLabel(backtestLabel.getText());
				backtestRequest.set("date-started", lastStarted);
				backtestRequest.set("ui-backtest-email", sendEmail.isSelected());
				ClientBacktestService.get().addTask(backtestRequest);
				return true;
			}

		};
		options.display();
	}

	public void setOutOfDate(boolean b) {
		// Chart and map are touched only once the widgets exist; clearing (false) restores the
		// default root cursor either way.
		if (isPresent()) {
			chart.setOutOfDate(b);
			if (map != null) {
				map.setOutOfDate(b);
			}

		}
		if (!b) {
			S.root.setCursor(Cursor.getDefaultCursor());
		}
	}

	protected void clearDialog() {
		assert SwingUtilities.isEventDispatchThread();
		if (dialog != null) {
			// Disposal is deferred; the inner null check covers another deferred clear having
			// already run.
			new LazyAction() {
				@Override
				public void run() {
					if (dialog != null) {
						dialog.cleanup();
						dialog = null;
					}
				}
			};
		}
	}

	protected void onBacktaskFinish() {
		report("Backtest finished");
	}

	/** hook called before the backtest dialog is shown */
	protected void onShowDialog() {

	}

	/* stops any running backtest */
	protected final void startBacktest(boolean autoRun) {
		// Cancelling first keeps at most one request live; the onShowDialog hook runs before the
		// dialog is built.
		cancel();

		lastStarted = new Date();
		onShowDialog();
		dialog = new BacktestDialog(this);
		dialog.autoRun = autoRun;
		dialog.display();
	}

}
