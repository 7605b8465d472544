/*
 * Lays out an order form that is entered by cash total rather than by share count. It reuses the
 * parent's ticker and date fields and adds a total and a share-rounding control. A ticker change
 * updates the ticker hint to a red delisted warning or back to the default prompt. The inherited
 * price lookup is replaced with one that does nothing.
 */
package eye.swing.stock;

import eye.page.stock.OrderByTotalVodel;
import eye.swing.FieldView;
import eye.swing.Styles;
import eye.swing.common.CashBoxView;
import eye.swing.common.DateBoxView;
import eye.swing.widget.MigPanel;
import eye.util.swing.EyeLabel;
import eye.util.swing.EyeTitledBorder;
import eye.util.swing.MigUtil;

import java.util.Date;

import javax.swing.JComponent;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class OrderByTotalView extends OrderView<OrderByTotalVodel> {

	@Override
	public void display() {
		setLayout(new MigLayout(new LC().width("600").height("200")));
		// Each entry takes half the 600-wide layout, so two entries share a row until newline()
		// starts the next one.
		CC entry = new CC().width("50%");

		ticker = renderChild(vodel.ticker);
		add(ticker, entry);

		MigPanel bought = new MigPanel();
		bought.setBorder(new EyeTitledBorder("Bought"));

		// An empty date defaults to the current time before the date box is rendered, so the box
		// opens showing today.
		if (vodel.date.getValue() == null) {
			vodel.date.setValue(new Date(), false);
		}

		CashBoxView total = renderChild(vodel.orderTotal);
		add(total, entry);
		
		date = renderChild(vodel.date);
		add(date, MigUtil.copy(entry).newline());
		
		JComponent round = renderChild(vodel.roundNumberOfShares);
		// Copies the shared constraint so the newline and bottom alignment apply only to this
		// control and not to later entries.
		add(round, MigUtil.copy(entry).alignY("bottom"));

		// Keyboard focus moves ticker, then total, then date; the rounding control is left out of
		// the chain.
		ticker.next(total).next(date);

		add(new EyeLabel("*Use negative total to indicate a sale/short sale",
				Styles.Fonts.instructions),
				new CC().dockSouth().alignX("center"));

		vodel.ticker.addValueChangeHandler((e) -> {
			updatePrice();
			if (vodel.ticker.getTicker() != null
					&& vodel.ticker.getTicker().isDelisted()) {
				vodel.ticker
						.setInstructions("<HTML> <font color=red>"
								+ " WARNING! This company is delisted</font>");
				ticker.updateInstructions();
			} else if (vodel.ticker.getInstructions() != "Enter Ticker or Company Name") {
				vodel.ticker.setInstructions("Enter Ticker or Company Name");
				ticker.updateInstructions();
			}
		});
		updatePrice();
	}

	/**
	 * Does nothing, so neither the ticker handler nor the end of display starts a background price
	 * fetch for this form.
	 */
	@Override
	public void updatePrice() {
	}
}
