/*
 * Edits an order. showDialog uses a plain input prompt for cash deposits and a dialog built from
 * this view for every other order type. Both paths validate through addOrder, and only a null
 * result goes on to submitUpdate. submitUpdate sends the orders on a background worker and reloads
 * the page when it finishes. display lays out ticker, shares, price and date in a two-column grid
 * and chains their focus order.
 */
package eye.swing.stock;

import eye.page.folio.PortfolioDataService;
import eye.page.folio.UpdateOrderVodel;
import eye.service.ServiceEnv;
import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.OrderType;
import eye.swing.AbstractView;
import eye.swing.EyeDialog;
import eye.swing.EyeWorker;
import eye.swing.FieldView;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.common.CashBoxView;
import eye.swing.common.DateBoxView;
import eye.util.NumberUtil;
import eye.util.swing.MigUtil;
import eye.vodel.page.Env;

import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class UpdateOrderView extends AbstractView<UpdateOrderVodel> {

	public FieldView ticker;
	public DateBoxView date;


	public static void showDialog(final UpdateOrderVodel editOrder) {
		if (editOrder.orderType == OrderType.CASH) {
			String val = JOptionPane.showInputDialog(S.root,
					"How much money would you like to deposit?",
					editOrder.price.getValue());
			// A null result means the user cancelled the prompt, so nothing is changed or sent.
			if (val == null) {
				return;
			}
			final double ammount = NumberUtil.parseWithUnits(val);
			// The parsed amount is stored with true so the price field's change handling runs
			// before validation.
			editOrder.price.setValue(ammount, true);

			// addOrder returns null when the order is valid, otherwise a message to show.
			final String validate = editOrder.addOrder();
			if (validate != null) {
				new LazyAction() {
					@Override
					public void run() {
						ServiceEnv.report(validate);
					}
				};
			} else {
				submitUpdate(editOrder);
			}
		} else {
			new EyeDialog(editOrder.orderType.toHandle()) {

				@Override
				protected JComponent createContent() {
					JComponent view = render(editOrder);
					return view;
				}

				@Override
				protected boolean run() {
					// When clearing the current editor fails, run returns false and the order is
					// not validated or sent.
					if (!S.setEditor(null, false)) {
						return false;
					}

					String validate = editOrder.addOrder();
					if (validate == null) {
						submitUpdate(editOrder);
						return true;
					} else {
						report(validate);
						return false;
					}
				}

			}.display();
		}

	}

	public static void submitUpdate(final UpdateOrderVodel editOrder) {
		ServiceEnv.report("Submitting update. Your portfolio will reload once submitted");
		new EyeWorker() {

			@Override
			protected void doInBackground() {
				// Runs off the UI thread; with the simulated brokerage the portfolio is also
				// recomputed before the page reloads.
				PortfolioDataService.get().updateOrder(editOrder.orders);
				if (BrokerageService.get() instanceof SimBrokerageService) {
					SimBrokerageService.get().updatePortfolio();
				}

			}
			@Override
			protected void done() {				
				// done runs after doInBackground, so the reload sees the updated orders.
				Env.getPage().reload();//reload to see changes in portfolio
			};
		}.execute();
	}

	@Override
	public void display() {
		setLayout(new MigLayout(new LC().width("500").height("170")));

		ticker = (FieldView) renderChild(vodel.ticker);
		refresh(ticker);
		add(ticker, new CC().width("50%"));
		FieldView shares = (FieldView) renderChild(vodel.shares);
		add(shares, new CC().width("50%"));
		if (vodel.date.getValue() == null) {

			// default to today when no date is set
			vodel.date.setValue(new Date(), false);
		}
		CashBoxView price = (CashBoxView) renderChild(vodel.price);
		date = (DateBoxView) renderChild(vodel.date);
		CC entry = new CC().width("50%");
		// The shared constraint is copied so newline applies only to price; date uses the original
		// and stays on the same row.
		add(price, MigUtil.copy(entry).newline());
		add(date, entry);


		// Focus moves ticker → shares → price → date.
		ticker.next(shares).next(price).next(date);
	}
	
}
