// Stand-in for JIDE's commercial com.jidesoft.navigation.NavigationList: a list that follows the mouse, lighting
// up the row under it (the navigation rollover row).
package com.jidesoft.navigation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.ListModel;

public class NavigationList extends JList {
	private int rolloverRow = -1;

	public NavigationList(ListModel model) {
		super(model);
		MouseAdapter tracker = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				int row = locationToIndex(e.getPoint());
				if (row >= 0 && !getCellBounds(row, row).contains(e.getPoint()))
					row = -1;
				setRolloverRow(row);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setRolloverRow(-1);
			}
		};
		addMouseListener(tracker);
		addMouseMotionListener(tracker);
	}

	/** Row under the mouse, -1 if none. */
	public int getNavigationRolloverRow() {
		return rolloverRow;
	}

	private void setRolloverRow(int row) {
		if (row == rolloverRow)
			return;
		repaintRow(rolloverRow);
		rolloverRow = row;
		repaintRow(row);
	}

	private void repaintRow(int row) {
		if (row >= 0 && row < getModel().getSize()) {
			Rectangle r = getCellBounds(row, row);
			if (r != null)
				repaint(r);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (rolloverRow >= 0 && rolloverRow < getModel().getSize() && !isSelectedIndex(rolloverRow)) {
			Rectangle r = getCellBounds(rolloverRow, rolloverRow);
			Color c = getSelectionBackground();
			g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 60));
			g.fillRect(r.x, r.y, r.width, r.height);
		}
	}
}
