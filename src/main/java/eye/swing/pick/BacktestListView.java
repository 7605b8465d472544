/*
 * Shows the user's background backtests as a table in a north dock of the holding view, and
 * refreshes the list when the dock is activated or a button asks for it. Refreshes go through
 * updateData, which runs a background worker to fetch the list table. When the worker finishes, it
 * stores the table in the holding page's backtest vodel and re-renders the dock. If it fails, it
 * shows an error panel with a retry button instead. The static checkForData field is shared by
 * every caller and marks a refresh in flight, which delays the next request. display chooses
 * between an empty-state message and the table. The table gets a status renderer that launches
 * ready tasks and a blank-named column that deletes tasks locally before telling the service.
 */
package eye.swing.pick;

import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;

import eye.page.stock.HoldingPage;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.service.stock.BacktestService;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.EyeWorker;
import eye.swing.LazyPanel;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.common.table.TableView;
import eye.swing.table.EyeCellRenderer;
import eye.swing.table.EyeTableWidget;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.backtest.BacktestListVodel;
import eye.vodel.backtest.ClientBacktestService;

import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;

public class BacktestListView extends TableView<BacktestListVodel> {
	/**
	 * Worker of the latest requested refresh. It is set back to null in done or handleThrowable,
	 * so a non-null worker still in progress means a refresh overlaps the new request.
	 */
	private static EyeWorker checkForData;

	/**
	 * The dock's activation listener refreshes with a null trigger, so no button is disabled or
	 * re-enabled.
	 */
	public static EyeDock createDock() {
		final EyeDock backtestDock = S.docker.north("Background Backtests", null);
		backtestDock.setDefaultListener(new DockableFrameAdapter() {
			@Override
			public void dockableFrameActivated(DockableFrameEvent event) {
				updateData(null);
			}

			// Returns a fixed label for the listener instead of the default class-and-hash text.
			public String toString() {
				return "updater";
			}
		});
		return backtestDock;
	}

	/**
	 * Synchronized on the class, so concurrent callers replace checkForData one at a time. A
	 * non-null trigger stays disabled until done re-enables it. On the error path it is not
	 * re-enabled, and a new Try again button replaces the dock content instead.
	 */
	public static synchronized void updateData(final EyeButton trigger) {
		if (trigger != null) {
			trigger.setEnabled(false);
		}
		// With an earlier worker still running, the new one is executed with a delay of 1000
		// instead of 0. The earlier worker is not cancelled here.
		int delay = 0;
		try {
			if (checkForData != null && checkForData.isInProgress()) {
				delay = 1000;
			}
		} catch (Throwable e) {
			ServiceEnv.report(e);
		}
		Log.config("Request Backtest List Update", "backtest");
		checkForData = new EyeWorker() {
			EyeTable table;

			@Override
			protected void doInBackground() {
				table = ClientBacktestService.get().getTableForBacktestList();
				// The blank-named Boolean column is the delete column that configureTable renders.
				// It is added only when there are rows, and adjustRowSizes runs after it is added.
				if (table.getRowCount()>0) {
					table.addColumn(" ", EyeType.Boolean);
					table.adjustRowSizes();
				}
			}

			@Override
			protected void done() {
				Log.config("Update backtest list", "backtest");
				// The fetched table is applied only if the current root is a live HoldingView.
				// Otherwise it is dropped and the trigger stays disabled.
				if (S.root instanceof HoldingView && !(S.root.isDead())) {
					HoldingView view = (HoldingView) S.root;
					BacktestListVodel vodel = ((HoldingPage) view.vodel).backtests;
					vodel.setTable(table);
					final EyeDock dock = view.backtestListDock;
					// The vodel's widget is cleared after the new table is set and before
					// renderChild builds the dock's new content from it.
					vodel.clearWidget();
					dock.setContentPane(renderChild(vodel));
					if (trigger != null) {
						trigger.setEnabled(true);
					}
				}
				Log.config("Finished Update backtest list", "backtest");
				// Resetting the field marks no refresh in progress, so the next updateData runs
				// without delay.
				checkForData = null;
			}

			@Override
			protected void handleThrowable(Throwable e) {
				Log.config("handle throwable", e, "backtest");
				super.handleThrowable(e);
				// The retry button passes itself as trigger, so it is disabled while its own
				// refresh runs.
				EyeBorderPanel errorPanel = LazyPanel.createErrorReport(e);
				errorPanel.south(new EyeButton("Try again") {
					@Override
					public void actionPerformed(ActionEvent e) {
						updateData(this);
					}
				});
				HoldingView view = (HoldingView) S.root;
				final EyeDock dock = view.backtestListDock;
				dock.setContentPane(errorPanel);
				Log.config("Finished handling throwable", "backtest");
				checkForData = null;
			}
		};
		checkForData.execute(delay);
	}

	/**
	 * DEBUG is switched off on every call. With zero rows, the user gets a message and a Check for
	 * backtest button; otherwise createTable builds the table.
	 */
	public void display() {
		DEBUG = false;
		if (vodel.getRowCount() == 0) {
			MigPanel panel = new MigPanel();
			panel.addLine(new JLabel(Sizes.getScaledHTMLHeader()
					+ " <h1>You have no background backtests. </h1>"
					+ "Backtest tasks are only saved if you chose to run them in the background."));
			EyeButton button = new EyeButton("Check for backtest") {
				@Override
				public void actionPerformed(ActionEvent e) {
					updateData(this);
				}
			};
			button.setButtonStyle(3);
			panel.addLine(button);
			add(panel);
		} else {
			createTable();
		}
	}

	@Override
	protected JComponent createPopupContents() {
		// The selected row is read as a map keyed by column name. Launch is added only when its
		// status is exactly the string ready, and it sends the row's label.
		JComponent content = super.createPopupContents();
		@SuppressWarnings("unchecked")
		final LinkedHashMap<String, Object> selectedRow = (LinkedHashMap<String, Object>) getVodel().getValue();
		if ("ready".equals(selectedRow.get("status"))) {
			EyeButton button = new EyeButton("Launch") {
				@Override
				public void actionPerformed(ActionEvent e) {
					ClientBacktestService.get().requestLaunch((String) selectedRow.get("label"));
				}
			};
			button.asRaised();
			content.add(button);
		}
		return content;
	}

	/**
	 * Empties the view and the vodel's widget. New content arrives later, when the refresh
	 * worker's done runs.
	 */
	protected void doReload() {
		removeAll();
		vodel.clearWidget();
		updateData(null);
	}

	protected String getCatName() {
		return "backtest";
	}

	/**
	 * Depends on tableWidget, which super.display builds; createTable keeps that order.
	 */
	private void configureTable() {
		Log.config(() -> {
				return "configure table";
			}, "table");
		tableWidget.setColumnWidth("status", Sizes.scale(150));
		tableWidget.setCellRenderer("status", new BacktestListRenderer(tableWidget));
		tableWidget.setCellRenderer(" ", new EyeCellRenderer(tableWidget) {
			private final ImageIcon delete = ImageUtil.getScaledIcon("delete-icon", 20, 20);

			@Override
			public void formatCell(EyeType type, JLabel cell, Object value, int rowHeight, int cellWidth,
					boolean isSelected) {
				setIcon(delete);
			}

			// Looks up the selected label in the second column (index 1) and removes only the
			// first matching row from the local table. It then notifies listeners and calls
			// removeTask on a background worker, so the row disappears before the service call
			// completes.
			public boolean onAction(int row, int col) {
				final String realLabel = (String) vodel.getValue("label");
				boolean found = false;
				for (int i = 0; i < vodel.getRowCount(); i++) {
					if (realLabel.equals(vodel.getSource().getValueAt(i, 1))) {

						vodel.getSource().getTable().removeRow(i);
						found = true;
						break;
					}
				}
				// Checked only when assertions are enabled. Otherwise a missing label still fires
				// the change event and still calls removeTask.
				assert found : "Whoops, could not find " + realLabel;
				vodel.getSource().fireTableDataChanged();
				new EyeWorker() {
					@Override
					protected void doInBackground() {
						ClientBacktestService.get().removeTask(realLabel);
					}

					@Override
					protected void done() {
					}
				}.execute();
				return true;
			}
		});
		tableWidget.setColumnWidth(" ", 10);
		tableWidget.addButton(new EyeButton("Refresh data") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				updateData(this);
			}
		}, new CC().dockWest());
		// Clear All calls BackgroundControl/clearAll in the background, then refreshes with this
		// button as trigger, so the button stays disabled until the new list is shown.
		tableWidget.addButton(new EyeButton("Clear All") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final EyeButton clear = this;
				new EyeWorker() {
					@Override
					protected void doInBackground() {
						ConnectionService.get().get("BackgroundControl/clearAll", null);
					}

					@Override
					protected void done() {
						Log.config("Finished adding task", "backtest");
						updateData(clear);
					}
				}.execute();
			}
		}, new CC().dockWest());
	}

	/**
	 * super.display must run before configureTable, which uses the widget it creates.
	 */
	private void createTable() {
		super.display();
		configureTable();
	}

	/**
	 * Status strings must match BacktestService.Status constant names, or valueOf throws
	 * IllegalArgumentException. ready becomes an underlined launch link and error is shown in red.
	 * Every other constant is shown as waiting.
	 */
	private final class BacktestListRenderer extends EyeCellRenderer {
		private final Icon ready = ImageUtil.getScaledIcon("check210.png", 20, 20);
		private final Icon waiting = ImageUtil.getScaledIcon("wait.png", 20, 20);
		private final Icon error = ImageUtil.getScaledIcon("alert-filled.png", 20, 20);

		private BacktestListRenderer(EyeTableWidget widget) {
			super(widget);
		}

		@Override
		public void formatCell(EyeType type, JLabel cell, Object value, int rowHeight, int cellWidth,
				boolean isSelected) {
			// A null status is logged, and the cell keeps whatever formatting it already had.
			if (value == null) {
				Log.severe("Why are we getting a null value in backtest list?");
				return;
			}
			BacktestService.Status status = BacktestService.Status.valueOf((String) value);
			if (status == BacktestService.Status.ready) {
				cell.setIcon(ready);
				cell.setText("<html><u>launch</u>");
				cell.setForeground(ColorService.hyperlink);
			} else if (status == BacktestService.Status.error) {
				cell.setIcon(error);
				cell.setText("error");
				cell.setForeground(ColorService.redText);
			} else {
				cell.setIcon(waiting);
				cell.setText("waiting");
				cell.setForeground(ColorService.waiting);
			}
		}

		/**
		 * Clicks in any column above 0 return false. A click in column 0 launches the selected
		 * row's task only if its status is ready, the same request as the popup's Launch button.
		 */
		@Override
		public boolean onAction(int row, int col) {
			if (col > 0) {
				return false;
			}
			@SuppressWarnings("unchecked")
			LinkedHashMap<String, Object> selected = (LinkedHashMap<String, Object>) vodel.getValue();
			BacktestService.Status isReady = BacktestService.Status.valueOf((String) selected.get("status"));
			if (isReady == BacktestService.Status.ready) {
				ClientBacktestService.get().requestLaunch((String) selected.get("label"));
				return true;
			}
			return false;
		}
	}

}
