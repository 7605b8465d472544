/*
 * A combo-only axis button offering none, linear, cubic and quadratic. Clicking it opens the pick
 * dialog, and its label shows the view's HTML for the current vodel value.
 */
package eye.swing.treemap;

import eye.page.stock.FilterPage;
import eye.swing.common.OptionButton;
import eye.vodel.common.TextBoxVodel;

public class RegressionButton extends MapAxisButton {
    public RegressionButton(TextBoxVodel vodel, PickMapSlave slave) {
        super(vodel, slave);
    }

    @Override
    protected void createOptions() {
		options.add("none");
        options.add("linear");
        options.add("cubic");
        options.add("quadratic");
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
        setText("<HTML><nobr>" + "</nobr>" + view.emitHtmlLabel(vodel.getValue()));
    }
}
