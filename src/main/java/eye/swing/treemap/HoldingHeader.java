package eye.swing.treemap;

import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.TreeMapView;

import eye.swing.ColorService;
import eye.swing.Styles;
import eye.util.ObjectUtil;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;

class HoldingHeader extends TickerMapHeader<HoldingMapView> {

	HoldingHeader(final HoldingMapView t) {
		super(t);
	}

	/**
	 * Add the aggregate score
	 * 
	 */
	@Override
	public JComponent getTreeMapHeaderRendererComponent(
			final TreeMapView view, final AbstractTreeMapNode node,
			final Dimension size) {
		// The plain node name is what shows when the score is not finite or the node is not at
		// level 1.
		label.setText(node.getLabelName());
		label.setSize(size);
		final double score = treeMapView.getAggregateValue(node,
				((HoldingMapView) treeMapView).score);
		// Only level-1 nodes with a finite aggregate score get the colored score; NaN or infinite
		// scores keep the plain name.
		if (Double.isFinite(score) && node.getLevel() == 1) {

			String labelName = node.getLabelName();
			// Text in parentheses is shown in the smaller font, e.g. "Tech (12)" keeps "Tech " and
			// wraps "(12)" in the font tag.
			if (labelName.contains("(")) {
				labelName = labelName.replace("(", Styles.Fonts.emitFont(2) + "(");
				labelName = labelName.replace(")", ")</font>");
			}
			Color color = treeMapView.getColor(score);
			if (color == null) {
				// Gray when the score maps to no color.
				color = Color.decode("#cccccc");
			}
			final String html = ColorService.getHTML(color);
			String emit;

			// Underline marks headers that can be clicked through to a watchlist; groups ending in
			// "positions" are not underlined.
			if (treeMapView.isDefaultSort() && !node.isLeaf()
					&& !labelName.endsWith("positions")) {
				emit = "<HTML><b><u>" + labelName + "</u></b>";
			} else {
				emit = "<HTML><b>" + labelName + "</b>";
			}

			emit += " <font color='" + html + "'>"
					+ ObjectUtil.format(score);
			label.setText(emit);
		}
		return label;

	}
}
