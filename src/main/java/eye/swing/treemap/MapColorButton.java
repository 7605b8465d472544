package eye.swing.treemap;

import eye.EyeConstants;
import eye.page.stock.FilterPage;
import eye.swing.common.OptionButton;
import eye.swing.pick.PickButton;
import eye.vodel.common.TextBoxVodel;

/**
 * Picks the variable used to color the points of the scatter chart.
 */
public class MapColorButton extends PickButton {

	ScatterChartSlave slave;

	MapColorButton(final TextBoxVodel v, final ScatterChartSlave s) {
		super(v, s.view);
		slave = s;
		// The color depends on where a value sits within the variable's range: .2 is the top of
		// .1–.2 (green) and the bottom of .2–.9 (red).
		setToolTipText("<HTML>Paints points from red to green based on the selected variable."
				+ "<br> If the variable's range is from .1 to .2, then .2 would create a green point. <br> "
				+ "If the variable's range is from .2 to .9, then .2 would create a red point. "
				+ "If no color axis is selected, then we use random colors");
	}

	@Override
	public boolean run(final String value) {
		vodel.setValue(value, true);
		// Rebuilds the scatter chart so the new color variable takes effect.
		slave.createScatterChart(true);
		return true;
	}

	@Override
	protected boolean isOnlyCombo() {
		return true;
	}

	@Override
	protected void onAction(final FilterPage page) {
		// UNUSED goes first among the options, so the user can pick no color variable; the tooltip
		// says colors are then random.
		options.add(0, EyeConstants.UNUSED);
		new OptionButton.PickDialog().display(this);

	}

	@Override
	protected void updateLabel() {

		// A null value shows the prompt instead of a label.
		if (vodel.getValue() == null) {
			setText("Click to define " + vodel.getLabel());
		} else {
			setText("<HTML><nobr></nobr>" + view.emitHtmlLabel(vodel.getValue()));
		}
	}

}
