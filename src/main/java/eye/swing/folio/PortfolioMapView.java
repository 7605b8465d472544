/*
 * Tree map of portfolio positions that opens PortfolioMapPopup and takes the PositionSize column
 * aside as a value column, whose cash amount is added to each node's extra text.
 */
package eye.swing.folio;

import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.TreeMapField;
import com.jidesoft.treemap.TreeMapSettings;

import eye.swing.treemap.BackMapView;
import eye.swing.treemap.ResultPopup;
import eye.util.NumberUtil;

public class PortfolioMapView extends BackMapView {

	private TreeMapField valueCol;

	@Override
	protected ResultPopup createPopup() {
		return new PortfolioMapPopup(this);
	}

	@Override
	protected void emitExtra(AbstractTreeMapNode myNode, StringBuilder buff) {
		// valueCol is set only when setUpField meets PositionSize, so that column must be set up
		// before any node is emitted.
		double value = (double) valueCol.getValue(myNode);
		super.emitExtra(myNode, buff);
		// A NaN or infinite size adds no cash line.
		if (Double.isFinite(value)) {
			buff.append("<br>" + NumberUtil.formatCash(value));
		}
	}

	@Override
	protected void setUpField(TreeMapSettings settings, String col, TreeMapField field) {

		col = col.intern();

		// PositionSize is kept as valueCol and added to allDataFields, bypassing the parent's
		// setup; every other column goes to the parent.
		if (col.equals("PositionSize")) {
			valueCol = field;
			allDataFields.add(valueCol);
		} else {
			super.setUpField(settings, col, field);
		}
	}


}
