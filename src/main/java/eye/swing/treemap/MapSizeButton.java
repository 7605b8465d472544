/*
 * Lets the user choose which column sizes the treemap's tiles. A pick is stored in the size-column
 * vodel, and the map vodel then reloads its data. The button text and tooltip show the chosen
 * option's label.
 */
package eye.swing.treemap;

import eye.EyeConstants;
import eye.page.stock.FilterPage;
import eye.swing.common.OptionButton;
import eye.swing.pick.PickButton;
import eye.util.ObjectUtil;

class MapSizeButton extends PickButton {

	/**
	 * Manage the selection of the column that the treemap sizes on
	 * 
	 * @param treeMap
	 */
	MapSizeButton(TickerMapView treeMap) {
		super(treeMap.getVodel().sizeCol, treeMap);
	}

	private final String NOTHING = "balanced";

	@Override
	public void createOptionLabels() {
		super.createOptionLabels();
		// The equal-size option is shown as "balanced" instead of its default label.
		setDefaultLabel(EyeConstants.CUSTOM_SIZE_EQUALS, NOTHING);
	}

	@Override
	public boolean run(String label) {
		// Picking the label that is already current returns early, so no data reload runs.
		if (ObjectUtil.equals(vodel.getValue(), label)) {
			return true;
		}
		vodel.setValue(label, true);
		view.getVodel().updateData();
		return true;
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
		String label = vodel.getValue();
		setToolTipText("<HTML>" + "Companies are sized by <br><b>"
				+ getOptionLabel(label));
		label = "<HTML>" + view.emitHtmlLabel(getOptionLabel(label));
		setText(label);
	}

}
