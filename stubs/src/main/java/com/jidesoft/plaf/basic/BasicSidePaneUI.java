// Stand-in for JIDE's com.jidesoft.plaf.basic.BasicSidePaneUI, which jide-oss names in its look-and-feel
// extension but does not ship: paints the items of a SidePane as tabs along its side (text turned for the
// west and east sides) and maps points to items.
package com.jidesoft.plaf.basic;

import com.jidesoft.plaf.SidePaneUI;
import com.jidesoft.swing.SidePane;
import com.jidesoft.swing.SidePaneGroup;
import com.jidesoft.swing.SidePaneItem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

public class BasicSidePaneUI extends SidePaneUI {
	private static final int PAD = 4, THICK = 22;

	public static ComponentUI createUI(JComponent c) {
		return new BasicSidePaneUI();
	}

	private SidePane pane;

	@Override
	public void installUI(JComponent c) {
		pane = (SidePane) c;
		c.setOpaque(true);
		c.setBackground(UIManager.getColor("Panel.background"));
		c.setFont(UIManager.getFont("Label.font"));
	}

	@Override
	public void uninstallUI(JComponent c) {
		pane = null;
	}

	private static List<SidePaneItem> items(JComponent c) {
		List<SidePaneItem> items = new ArrayList<>();
		for (SidePaneGroup g : ((SidePane) c).getGroups())
			items.addAll(g);
		return items;
	}

	private static boolean vertical(JComponent c) {
		int side = ((SidePane) c).getAttachedSide();
		return side == SwingConstants.WEST || side == SwingConstants.EAST;
	}

	private static List<Rectangle> tabBounds(JComponent c) {
		List<Rectangle> bounds = new ArrayList<>();
		FontMetrics fm = c.getFontMetrics(c.getFont());
		boolean vertical = vertical(c);
		int at = PAD;
		for (SidePaneItem item : items(c)) {
			Icon icon = item.getIcon();
			int len = 2 * PAD + (icon == null ? 0 : icon.getIconHeight() + PAD) + fm.stringWidth(String.valueOf(item.getTitle()));
			bounds.add(vertical ? new Rectangle(0, at, THICK, len) : new Rectangle(at, 0, len, THICK));
			at += len + PAD;
		}
		return bounds;
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		List<Rectangle> tabs = tabBounds(c);
		if (tabs.isEmpty())
			return new Dimension(0, 0);
		Rectangle last = tabs.get(tabs.size() - 1);
		return vertical(c) ? new Dimension(THICK, last.y + last.height + PAD) : new Dimension(last.x + last.width + PAD, THICK);
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		List<SidePaneItem> items = items(c);
		List<Rectangle> tabs = tabBounds(c);
		FontMetrics fm = g.getFontMetrics(c.getFont());
		Color shadow = UIManager.getColor("controlShadow");
		Color selected = UIManager.getColor("controlHighlight");
		for (int i = 0; i < items.size(); i++) {
			SidePaneItem item = items.get(i);
			Rectangle r = tabs.get(i);
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setColor(item.isSelected() && selected != null ? selected : c.getBackground());
			g2.fillRect(r.x, r.y, r.width - 1, r.height - 1);
			g2.setColor(shadow == null ? Color.gray : shadow);
			g2.drawRect(r.x, r.y, r.width - 1, r.height - 1);
			g2.setColor(item.getForeground() != null ? item.getForeground() : c.getForeground());
			g2.setFont(c.getFont());
			if (vertical(c)) {
				// draw along the tab, turned a quarter clockwise
				g2.translate(r.x + r.width, r.y);
				g2.rotate(Math.PI / 2);
			} else {
				g2.translate(r.x, r.y);
			}
			int x = PAD;
			Icon icon = item.getIcon();
			if (icon != null) {
				icon.paintIcon(c, g2, x, (THICK - icon.getIconHeight()) / 2);
				x += icon.getIconWidth() + PAD;
			}
			g2.drawString(String.valueOf(item.getTitle()), x, (THICK + fm.getAscent() - fm.getDescent()) / 2);
			g2.dispose();
		}
	}

	@Override
	public int getSelectedItemIndex(Point p) {
		List<Rectangle> tabs = tabBounds(pane);
		for (int i = 0; i < tabs.size(); i++)
			if (tabs.get(i).contains(p))
				return i;
		return -1;
	}

	@Override
	public SidePaneGroup getGroupForIndex(int index) {
		for (SidePaneGroup g : pane.getGroups()) {
			if (index < g.size())
				return g;
			index -= g.size();
		}
		return null;
	}

	@Override
	public SidePaneItem getItemForIndex(int index) {
		List<SidePaneItem> items = items(pane);
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}
}
