// Stand-in for JIDE's commercial com.jidesoft.docking.event.DockableFrameEvent: one change of a dockable frame,
// with the frame on the other side of it (the previously active frame on activation, and so on).
package com.jidesoft.docking.event;

import com.jidesoft.docking.DockableFrame;

import java.awt.AWTEvent;

public class DockableFrameEvent extends AWTEvent {
	public static final int DOCKABLE_FRAME_FIRST = AWTEvent.RESERVED_ID_MAX + 5000;
	public static final int DOCKABLE_FRAME_ADDED = DOCKABLE_FRAME_FIRST;
	public static final int DOCKABLE_FRAME_REMOVED = DOCKABLE_FRAME_FIRST + 1;
	public static final int DOCKABLE_FRAME_SHOWN = DOCKABLE_FRAME_FIRST + 2;
	public static final int DOCKABLE_FRAME_HIDDEN = DOCKABLE_FRAME_FIRST + 3;
	public static final int DOCKABLE_FRAME_ACTIVATED = DOCKABLE_FRAME_FIRST + 4;
	public static final int DOCKABLE_FRAME_DEACTIVATED = DOCKABLE_FRAME_FIRST + 5;
	public static final int DOCKABLE_FRAME_TABSHOWN = DOCKABLE_FRAME_FIRST + 6;
	public static final int DOCKABLE_FRAME_TABHIDDEN = DOCKABLE_FRAME_FIRST + 7;
	public static final int DOCKABLE_FRAME_AUTOHIDESHOWING = DOCKABLE_FRAME_FIRST + 8;
	public static final int DOCKABLE_FRAME_AUTOHIDDEN = DOCKABLE_FRAME_FIRST + 9;
	public static final int DOCKABLE_FRAME_FLOATING = DOCKABLE_FRAME_FIRST + 10;
	public static final int DOCKABLE_FRAME_DOCKED = DOCKABLE_FRAME_FIRST + 11;

	private final DockableFrame opposite;

	public DockableFrameEvent(DockableFrame source, int id, DockableFrame opposite) {
		super(source, id);
		this.opposite = opposite;
	}

	public DockableFrame getDockableFrame() {
		return (DockableFrame) getSource();
	}

	public DockableFrame getOppositeDockableFrame() {
		return opposite;
	}

	/** Calls the listener method that matches the id. */
	public void dispatch(DockableFrameListener l) {
		switch (getID() - DOCKABLE_FRAME_FIRST) {
		case 0: l.dockableFrameAdded(this); break;
		case 1: l.dockableFrameRemoved(this); break;
		case 2: l.dockableFrameShown(this); break;
		case 3: l.dockableFrameHidden(this); break;
		case 4: l.dockableFrameActivated(this); break;
		case 5: l.dockableFrameDeactivated(this); break;
		case 6: l.dockableFrameTabShown(this); break;
		case 7: l.dockableFrameTabHidden(this); break;
		case 8: l.dockableFrameAutohideShowing(this); break;
		case 9: l.dockableFrameAutohidden(this); break;
		case 10: l.dockableFrameFloating(this); break;
		default: l.dockableFrameDocked(this); break;
		}
	}
}
