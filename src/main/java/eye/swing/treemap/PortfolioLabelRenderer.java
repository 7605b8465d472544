/*
 * A single shared treemap label renderer that colors each leaf by the position type of its row in
 * a BackMapView, and prefixes "Pending " to the detail text of pending positions. setView must be
 * called before any rendering, since view is dereferenced on every call.
 */
package eye.swing.treemap;

import com.jidesoft.treemap.TreeMapField;
import com.jidesoft.treemap.TreeMapView;

import eye.service.stock.PosType;
import eye.service.stock.SimPosUtil;
import eye.swing.ColorService;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JLabel;

import org.jdesktop.swingx.color.ColorUtil;

public class PortfolioLabelRenderer extends TickerLabelRenderer<TickerLeaf> {
	/**
	 * A single instance serves every leaf, so baseColor holds the color from the latest render
	 * call, and paintComponent uses that color.
	 */
	private static PortfolioLabelRenderer instance = new PortfolioLabelRenderer();
	private final Color outline = ColorUtil.setAlpha(Color.white, 140);
	private BackMapView view;
	private Color baseColor;

	public static PortfolioLabelRenderer get() {
		return instance;
	}

	@Override
	public JLabel getTreeMapLabelRendererComponent(TreeMapView tree, TreeMapField field, Object node,
			Dimension dimension) {
		super.getTreeMapLabelRendererComponent(tree, field, node, dimension);
		Object[] row = view.getRowById(leaf.rowId);
		// A missing row trips the asserts when assertions are on; otherwise the leaf is drawn
		// gray.
		if (row == null) {
			assert view.vodel.isLive();
			assert view.isShowing();
			assert false : leaf.rowId + "(" + leaf.value + ")  should never be null";
			baseColor = Color.gray;
			return this;
		}
		PosType type = SimPosUtil.getType(row);
		baseColor = ColorService.Label.getSimPosColor(type);
		// The contains check limits the recursion to one extra call, because the second pass
		// already sees "Pending" and returns.
		if (type.isPending() && !leaf.detail.contains("Pending")) {
			leaf.detail = "Pending " + leaf.detail;
			// render again with the updated detail text
			return getTreeMapLabelRendererComponent(tree, field, node, dimension);
		}
		return this;
	}

	@Override
	public void paintComponent(Graphics g1) {
		String text = getText();
		if (text == null) {
			return;
		}
		// The outline is drawn only when the base color is a different object from mainColor.
		if (baseColor == mainColor) {
			paintMe(g1, baseColor, null);
		} else {
			paintMe(g1, baseColor, outline);
		}
	}

	public void setView(BackMapView view) {
		this.view = view;
	}

}
