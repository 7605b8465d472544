// Stand-in for JIDE's commercial com.jidesoft.docking.AutoHideContainer: the side bar that shows one tab per
// auto-hidden frame; clicking (or, with rollover, hovering over) a tab slides its frame out.
package com.jidesoft.docking;

import com.jidesoft.plaf.SidePaneUI;
import com.jidesoft.plaf.basic.BasicSidePaneUI;
import com.jidesoft.swing.SidePane;
import com.jidesoft.swing.SidePaneItem;

import java.awt.Point;

public class AutoHideContainer extends SidePane {

	public AutoHideContainer(int side) {
		super(side);
	}

	@Override
	public void updateUI() {
		setUI(new BasicSidePaneUI());
	}

	/** Index of the tab at the point, -1 if none. */
	public int getSelectedItemIndex(Point p) {
		return ((SidePaneUI) getUI()).getSelectedItemIndex(p);
	}

	public SidePaneItem getItemForIndex(int index) {
		return ((SidePaneUI) getUI()).getItemForIndex(index);
	}
}
