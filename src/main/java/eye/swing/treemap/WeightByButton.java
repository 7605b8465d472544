/*
 * Offers a choice among three ways of weighting a tree map: by count, by investment or by current
 * value. The choice is stored as a string in the shared text-box model inherited from
 * MapAxisButton. The constructor fills in the investment option when the model is empty, and the
 * three query methods compare the stored string against the constants. Clicking opens a pick
 * dialog limited to the combo options, and updateLabel shows the choice and a tooltip explaining
 * it.
 */
package eye.swing.treemap;

import eye.page.stock.FilterPage;
import eye.swing.common.OptionButton;
import eye.vodel.common.TextBoxVodel;

public class WeightByButton extends MapAxisButton {

	public static String WEIGHT_BY_COUNT = "Count";
	public static String WEIGHT_BY_INVESTMENT = "By Investment";
	public static String WEIGHT_BY_VALUE = "Current Value";


	WeightByButton(TextBoxVodel v, PickMapSlave slave) {
		super(v, slave);
		// The default is written only when no value is present yet, so an existing choice in the
		// model survives building a new button.
		if (vodel.getValue()==null) {
			vodel.setValue(WEIGHT_BY_INVESTMENT, false);
		}
	}

	public boolean isWeightByCount() {
		// A null value also counts as weighting by count, so exactly one of the three queries is
		// true when the value is null or one of the constants.
		return WEIGHT_BY_COUNT.equals(vodel.getValue()) || vodel.getValue()==null;
	}

	public boolean isWeightByInvestment() {
		return WEIGHT_BY_INVESTMENT.equals(vodel.getValue());
	}

	public boolean isWeightByValue() {
		return WEIGHT_BY_VALUE.equals(vodel.getValue());
	}


	@Override
	protected void createOptions() {
		options.add(WEIGHT_BY_COUNT);
		options.add(WEIGHT_BY_INVESTMENT);
		options.add(WEIGHT_BY_VALUE);
	}

	@Override
	protected boolean isOnlyCombo() {
		return true;
	}

	@Override
	protected void onAction(FilterPage page) {
		new OptionButton.PickDialog().display(this);
	}

	@Override
	protected void updateLabel() {
		if (vodel.getValue() ==null) {
			setText("?");
		} else {
			// The stored option string is passed through the view's HTML label formatting rather
			// than set as raw text.
			setText(view.emitHtmlLabel(vodel.getValue()));
		}
		
		if (WEIGHT_BY_INVESTMENT.equals(vodel.getValue())) {
			setToolTipText("Weighted by the time in market of the initial investment.");
		} else if (WEIGHT_BY_VALUE.equals(vodel.getValue())) {
			setToolTipText("Weighted by the current value. Scored relative to time weighted investment");
		} else {
			setToolTipText(null);
		}
		
	}

}
