/*
 * A table of a portfolio's orders whose rows offer three popup buttons: delete, modify and import
 * a trade. Each button first refuses students with a message. Deleting goes through
 * PortfolioDataService on a PageWorker, and modifying attaches a fresh UpdateOrderVodel filled
 * from the selected row. Importing opens a dialog for the row's ticker. getValueAsHtml renders the
 * selected order and adds a note for pending orders.
 */
package eye.page.folio;

import eye.client.service.stock.EqClientAuthService;
import eye.service.ServiceEnv;
import eye.service.stock.OrderService;
import eye.swing.PageWorker;
import eye.swing.folio.OrderTableView;
import eye.swing.folio.PortfolioImportStockDialog;
import eye.util.DateUtil;
import eye.util.LinkedEyeMap;
import eye.vodel.common.TableVodel;
import eye.vodel.common.screen.ButtonVodel;

import java.util.Date;

public class OrderTableVodel extends TableVodel {
	/**
	 * At most one exists at a time: each Modify Trade click removes the previous one before adding
	 * its replacement.
	 */
	public UpdateOrderVodel editOrder;

	public OrderTableVodel() {
		super("orders");
		rowButtons.add(new ButtonVodel("Delete Trade", e -> {
			if (EqClientAuthService.get().isStudent()) {
				ServiceEnv
						.report("<HTML>Sorry, students may not delete trades. <br>"
								+ "If you must delete a trade, you will need to share your portfolio with a professor"
								+ " or TA, and he/she will be able to delete the trade for you");
				return;
			}
			// The selected row's value is a LinkedEyeMap; its order-id is read here, before the
			// worker is created.
			long orderId = (Long) ((LinkedEyeMap) getValue()).require("order-id");
			new PageWorker() {
				@Override
				protected void doInBackground() {
					// The server delete runs in the worker's background step, and the confirmation
					// is reported in done.
					PortfolioDataService.get().deleteOrder(orderId);
				}

				@Override
				protected void done() {
					ServiceEnv.report("Deleted order.");
				}
			};
		}));
		rowButtons.add(new ButtonVodel("Modify Trade", e -> {
			if (EqClientAuthService.get().isStudent()) {
				ServiceEnv
						.report("<HTML>Sorry, students may not modify trades. <br>"
								+ "If you must  modify a trade, you will need to share your portfolio with a professor"
								+ " or TA, and he/she will be able to delete the trade for you");
				return;
			}
			if (editOrder != null) {
				remove(editOrder);
			}
			editOrder = new UpdateOrderVodel();
			add(editOrder);
			// Filled from this table's selected row before the view, if it is an OrderTableView,
			// opens the editor.
			editOrder.updateFromOrderTable(this);
			if (getWidget() instanceof OrderTableView) {
				((OrderTableView) getWidget()).editOrder();
			}
		}));
		rowButtons.add(new ButtonVodel("Import New Trade", e -> {
			if (EqClientAuthService.get().isStudent()) {
				ServiceEnv.report("<HTML>Sorry, students may not import trades.");
				return;
			}
			String tickerId = (String) this.getValue("ticker-id");
			new PortfolioImportStockDialog(tickerId).display();
		}));
		usePopup = true;
	}

	@Override
	public String getValueAsHtml() {
		LinkedEyeMap<Object> val = (LinkedEyeMap<Object>) getValue();
		final Object orderId = val.require("order-id");
		String start = OrderService.get().toHandle(orderId, getTable());
		if ((Boolean) val.require("is-pending")) {
			Date date = (Date) val.require("date");
			// Pending orders take the next day's opening price, so the note names the order date
			// plus one day: an order on day D shows day D+1.
			date = DateUtil.addDays(date, 1);
			start += "<br><br><i>Note:"
					+ "The current price is an estimate only, will be replaced by the opening price on "
					+ DateUtil.format(date);
		}

		return start;
	}

}
