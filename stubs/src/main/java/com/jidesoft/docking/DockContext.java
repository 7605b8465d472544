// Stand-in for JIDE's commercial com.jidesoft.docking.DockContext: where a dockable frame goes (mode, side,
// index among the containers of that side) and how wide it is when it slides out of a side bar.
package com.jidesoft.docking;

public class DockContext {
	// modes, as the callers pass them
	public static final int STATE_AUTOHIDE = 2;
	public static final int STATE_FRAMEDOCKED = 4;
	public static final int STATE_FLOATING = 8;
	// sides, as the callers pass them
	public static final int DOCK_SIDE_NORTH = 1;
	public static final int DOCK_SIDE_SOUTH = 2;
	public static final int DOCK_SIDE_EAST = 4;
	public static final int DOCK_SIDE_WEST = 8;
	public static final int DOCK_SIDE_CENTER = 16;

	private int initMode = STATE_FRAMEDOCKED;
	private int initSide = DOCK_SIDE_CENTER;
	private int initIndex;
	private int autohideWidth = 200;

	public DockContext() {
	}

	DockContext copy() {
		DockContext c = new DockContext();
		c.initMode = initMode;
		c.initSide = initSide;
		c.initIndex = initIndex;
		c.autohideWidth = autohideWidth;
		return c;
	}

	public int getInitMode() {
		return initMode;
	}

	public void setInitMode(int initMode) {
		this.initMode = initMode;
	}

	public int getInitSide() {
		return initSide;
	}

	public void setInitSide(int initSide) {
		this.initSide = initSide;
	}

	public int getInitIndex() {
		return initIndex;
	}

	public void setInitIndex(int initIndex) {
		this.initIndex = initIndex;
	}

	public int getAutohideWidth() {
		return autohideWidth;
	}

	public void setAutohideWidth(int autohideWidth) {
		this.autohideWidth = autohideWidth;
	}
}
