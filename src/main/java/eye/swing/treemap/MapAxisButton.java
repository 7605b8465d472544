package eye.swing.treemap;

import eye.page.stock.FilterPage;
import eye.swing.SwingRenderingService;
import eye.swing.common.OptionButton;
import eye.swing.pick.PickButton;
import eye.vodel.common.TextBoxVodel;

class MapAxisButton extends PickButton {

	public PickMapSlave slave;

	MapAxisButton(final TextBoxVodel v, final PickMapSlave s) {
		super(v, s.view);
		slave = s;

		// Changing an axis must not mark the page dirty or out of date.
		v.setIgnoreForDirty(true);
		v.setIgnoreForOutOfDate(true);

	}

	@Override
	public boolean run(final String value) {
		vodel.setValue(value, true);
		// The slave is redrawn right after the new value is stored.
		slave.update();
		return true;
	}

	protected String getDefaultLabel() {
		return "Click to define " + vodel.getLabel();
	}

	@Override
	protected boolean isOnlyCombo() {
		return true;
	}

	@Override
	protected void onAction(final FilterPage page) {
		if (options.size() == 0) {
			SwingRenderingService
					.get()
					.report(
							"Must have at least one plotted variable");
		}
		new OptionButton.PickDialog().display();

	}

	@Override
	protected void updateLabel() {

		// A null value shows the prompt; any other value shows its option label in HTML kept on
		// one line.
		if (vodel.getValue() == null) {
			setText(getDefaultLabel());
		} else {
			final String value = getOptionLabel(vodel.getValue());

			setText("<HTML><nobr>" + view.emitHtmlLabel(value) + "</nobr></HTML>");
		}

	}

}
