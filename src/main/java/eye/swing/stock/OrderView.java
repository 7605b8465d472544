/*
 * Builds a share order form: ticker and share count on one row, price and date on the next, with a
 * note that negative shares mean a sale. Changing the ticker starts a background fetch of a
 * real-time price and swaps the ticker hint between a delisted warning and the default prompt. The
 * fetched price fills the price field only while it is still empty. Subclasses reuse the ticker
 * and date fields and may replace updatePrice.
 */
package eye.swing.stock;

import eye.page.stock.OrderVodel;
import eye.service.stock.TickerService;
import eye.swing.AbstractView;
import eye.swing.EyeWorker;
import eye.swing.FieldView;
import eye.swing.Styles;
import eye.swing.common.CashBoxView;
import eye.swing.common.DateBoxView;
import eye.swing.widget.MigPanel;
import eye.util.swing.EyeLabel;
import eye.util.swing.EyeTitledBorder;
import eye.util.swing.MigUtil;

import java.util.Date;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class OrderView<T extends OrderVodel> extends AbstractView<T> {

	/**
	 * Public so subclasses can build their own focus chains and update the ticker hint.
	 */
	public FieldView ticker;
		
	public DateBoxView date;
	
	@Override
	public void display() {
		
		setLayout(new MigLayout(new LC().width("600").height("200")));
		FieldView shares;
		CashBoxView price;
		ticker = renderChild(vodel.ticker);
		add(ticker, new CC().width("50%"));
		shares = renderChild(vodel.shares);
		add(shares, new CC().width("50%"));
		
		MigPanel bought = new MigPanel();
		bought.setBorder(new EyeTitledBorder("Bought"));

		// A null date is set to now before rendering, so the date box never starts blank.
		if (vodel.date.getValue() == null ) {
			vodel.date.setValue(new Date(), false);
		}

		price = renderChild(vodel.price);
		
		date = (DateBoxView) renderChild(vodel.date);
		
		CC entry = new CC().width("50%");
		add(price, MigUtil.copy(entry).newline());
		add(date, entry);

		// Sets the keyboard focus order ticker, shares, price, date.
		ticker.next(shares).next(price).next(date);

		add(new EyeLabel("*Use negative shares to indicate a sale/short sale", Styles.Fonts.instructions),
				new CC().dockSouth().alignX("center"));

		vodel.ticker.addValueChangeHandler( (e)-> {
			updatePrice();
			if (vodel.ticker.getTicker() != null && vodel.ticker.getTicker().isDelisted()) {
				vodel.ticker.setInstructions("<HTML> <font color=red>" +
											" WARNING! This company is delisted</font>");
				ticker.updateInstructions();
			} else if (vodel.ticker.getInstructions() != "Enter Ticker or Company Name") {
				vodel.ticker.setInstructions("Enter Ticker or Company Name");
				ticker.updateInstructions();
			}
		});	
		// Runs once at display time so a ticker that is already set gets a price without waiting
		// for a change event.
		updatePrice();

	}
	
	/**
	 * With no ticker selected, no worker is started.
	 */
	public void updatePrice() {		
		TickerService.Ticker ticker = vodel.ticker.getTicker();
		if (ticker != null) {
			new EyeWorker() {
				double price;
				@Override
				protected void doInBackground() {
					price = TickerService.get().getRealTimePrice(ticker, true);
				}

				@Override
				protected void done() {
					// A zero or negative result is ignored and leaves the price field as it was.
					if (price > 0) {
						assert vodel != null;
						assert vodel.price!= null;

						// An existing price, such as one the user typed, is never overwritten by
						// the fetched quote.
						if (vodel.price.getValue() == null) {
							vodel.price.setValue(price, false);
						}
					}
				}
				
			}.execute();
		}
	}

}
