/*
 * Provides an abstract dialog for entering one or more stock trades and importing them into the
 * simulated brokerage portfolio. Each entry is typed into an OrderVodel rendered as an OrderView.
 * Add More appends the current entry to the shared orders list in a background worker, then builds
 * a fresh view. OK adds any pending entry, updates client positions, sends the orders to the
 * simulator and saves. Subclasses decide what follows a successful import through onOrdersAdded.
 */
package eye.swing.stock;

import com.jidesoft.dialog.ButtonPanel;

import eye.client.service.stock.ClientPositionService;
import eye.page.stock.OrderVodel;
import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.PositionService;
import eye.service.stock.StockOrder;
import eye.service.stock.report.FinanceUtil;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.EyeWorker;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.widget.EyeBorderPanel;
import eye.util.DateUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.vodel.event.ValueChangeEvent;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;

/**
 * can import 1 or more orders of stock
 */

public abstract class ImportStockDialog extends EyeDialog {

	/**
	 * Static, so the share or total-value mode chosen last carries over to later dialogs, but only
	 * when the constructor allows toggling.
	 */
	private static boolean LAST_USE_OF_TOTAL;
	protected OrderVodel orderVodel;
	EyeButton addMore;
	OrderView orderView;
	EyeBorderPanel wrapper;

	/**
	 * Collects orders across every OrderVodel built by createOrderView, since each new vodel is
	 * pointed at this same list.
	 */
	List<StockOrder> orders = new ArrayList();
	boolean allowToggleToTotal;
	private boolean useTotal = false;

	public ImportStockDialog(boolean allowToggleToTotal) {
		this.allowToggleToTotal = allowToggleToTotal;
		if (allowToggleToTotal)
			useTotal = LAST_USE_OF_TOTAL;
	}

	/**
	 * Builds a new vodel and view on open, after each successful Add More and on each mode switch;
	 * callers must then place orderView in wrapper.
	 */
	public void createOrderView() {

		orderVodel = OrderVodel.ensureNewImportOrder(useTotal);
		
		orderVodel.date.addValueChangeHandler((ValueChangeEvent change) -> {
				if (change.userInput) {
					Date newDate = orderVodel.date.getValue();

					// TODO: handle stocks not available until later or
					// earlier?
					if (!FinanceUtil.isMarketDay(newDate)) {
						// Steps back one day at a time to the latest market day, so a Sunday entry
						// becomes the Friday before if that Friday is a market day.
						while (!FinanceUtil.isMarketDay(newDate)) {
							newDate = DateUtil.addDays(newDate, -1);
						}
						orderVodel.date.setValue(newDate, false);
						report("Markets were closed on the date you entered. Date has been changed to "
								+ DateUtil.format(newDate));
					}
				}
			});

		PositionService.get();
		orderVodel.orders = orders;
		orderVodel.clearWidget();
		orderView = (OrderView) SwingRenderingService.get()
				.renderVodel(orderVodel);
		orderView.date.next(addMore);

		new LazyAction() {
			public void run() {
				S.setEditor(orderView.ticker.getDisplay());
			}
		};

	}

	@Override
	protected void addMoreButtons(ButtonPanel buttonPanel) {
		addMore = new EyeButton("Add More") {
			@Override
			public void actionPerformed(ActionEvent e) {
				new EyeWorker() {
					String errorMessage;

					@Override
					protected void doInBackground() {
						// addOrder returns null on success and an error message otherwise; done()
						// rebuilds the view only on null.
						errorMessage = orderVodel.addOrder();
					}

					@Override
					protected void done() {
						if (errorMessage == null) {

							createOrderView();
							wrapper.center(orderView);
						} else
							report(errorMessage);

					}
				}.execute();
			}
		};
		buttonPanel.add(addMore);
		addMore.asRaised();

		if (allowToggleToTotal) {
			EyeButton switchToTotal = new EyeButton(
					"Switch to Total Value") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Changes only the mode of the next view; entered orders stay because the new
					// vodel reuses the same list.
					useTotal = !useTotal;
					LAST_USE_OF_TOTAL = useTotal;
					setNameOfSwitchButton(this);
					createOrderView();
					wrapper.center(orderView);
				}
				
			};
			switchToTotal.asRaised();
			setNameOfSwitchButton(switchToTotal);
			buttonPanel.add(switchToTotal);
			switchToTotal.setToolTipText("This will switch the order entry mode to total value, buying at the open or current market price. This does not affect any orders already entered");
		}

	}

	@Override
	protected JComponent createContent() {
		// Opening is refused unless the brokerage is the simulator and connected; the cancel is
		// queued before the exception so the dialog is closed afterwards.
		if (!(BrokerageService.get() instanceof SimBrokerageService) || !BrokerageService.get().isConnected()) {
			// prevent adding orders when client not connected.
			new LazyAction() {
				public void run() {
					callCancel();
				}
			};
			
			throw new UserException("Must be connected to Northwind Simulator to import trades", true);
		}

		wrapper = new EyeBorderPanel();
		setTitle("Import Trades");
		createOrderView();
		wrapper.center(orderView);
		return wrapper;
	}

	/**
	 * Positions are updated from the orders first, then the orders go to the simulator, then
	 * positions are saved.
	 */
	protected void doAddOrders() {
		// update position manager with new orders.
		ClientPositionService.get().updateFromOrders(orderVodel.orders);

		// update the portfolio at the SIM broker
		SimBrokerageService.get().importOrders(orderVodel.orders);

		// save the positions
		ClientPositionService.get().savePositions(true);
	}

	protected abstract void onOrdersAdded();

	@Override
	protected boolean run() {
		clearWarning();
		// Disabled so OK cannot start a second import while the worker runs; handleThrowable
		// enables it again on failure.
		okButton.setEnabled(false);

		// If the active editor cannot be cleared, the dialog stays open and no import starts.
		boolean tryToClear = S.setEditor(null);
		if (!tryToClear)
			return false;

		new EyeWorker() {

			@Override
			protected void doInBackground() {

				// A blank ticker skips the last entry instead of reporting an error.
				if (StringUtil.hasContent(orderVodel.ticker.getValue())) {
					String result = orderVodel.addOrder();
					if (result != null)
						throw new UserException(result, true);
				}
				// orders added with Add More are imported also when the last ticker is left blank
				if (orderVodel.orders.size() > 0)
					doAddOrders();
			}

			@Override
			protected void done() {
				cleanup();
				onOrdersAdded();
			}

			@Override
			protected void handleThrowable(Throwable e) {
				okButton.setEnabled(true);
				report(e.getMessage());
			}
		}.execute();
		// Returns false whether or not the import is started; the worker's done step calls cleanup
		// and onOrdersAdded once the import ends.
		return false;
	}

	/**
	 * The label names the mode the button switches to, not the current one.
	 */
	private void setNameOfSwitchButton(EyeButton switchToTotal) {
		if (useTotal)
			switchToTotal.setText("Switch to Shares");
		else 
			switchToTotal.setText("Switch to Total Value");
	}

}
