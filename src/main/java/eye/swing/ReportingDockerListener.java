/*
 * Prints one line to standard output for each dockable-frame event it receives. Each of the
 * sixteen listener callbacks passes its event unchanged to report, and the class keeps no state of
 * its own.
 */
package eye.swing;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;

import eye.util.ReflectUtil;

public class ReportingDockerListener implements DockableFrameListener {

	public void dockableFrameActivated(DockableFrameEvent e) {
		report(e);
	}

	public void dockableFrameAdded(DockableFrameEvent e) {
		report(e);
	}

	public void dockableFrameAutohidden(DockableFrameEvent e) {
		report(e);
	}

	public void dockableFrameAutohideShowing(DockableFrameEvent e) {
		report(e);
	}

	public void dockableFrameDeactivated(DockableFrameEvent e) {
		report(e);
	}

	public void dockableFrameDocked(DockableFrameEvent e) {
		report(e);
	}

	public void dockableFrameFloating(DockableFrameEvent e) {
		report(e);
	}

	public void dockableFrameHidden(DockableFrameEvent e) {
		report(e);
	}

	public void dockableFrameMaximized(DockableFrameEvent e) {
		report(e);
	}

	public void dockableFrameMoved(DockableFrameEvent e) {
		report(e);
	}

	public void dockableFrameRemoved(DockableFrameEvent e) {
		report(e);
	}

	public void dockableFrameRestored(DockableFrameEvent e) {
		report(e);
	}

	public void dockableFrameShown(DockableFrameEvent e) {
		report(e);
	}

	public void dockableFrameTabHidden(DockableFrameEvent e) {
		report(e);
	}

	public void dockableFrameTabShown(DockableFrameEvent e) {
		report(e);
	}

	public void dockableFrameTransferred(DockableFrameEvent e) {
		report(e);
	}
	
	/**
	 * Builds the line from the frame's key, the name returned by ReflectUtil.getCallingMethod, the
	 * opposite frame and the event source, with tabs between the last three parts. dock.getKey()
	 * is called without a null check, so an event with no dockable frame throws
	 * NullPointerException here. Because this method is protected, a subclass can override it to
	 * send events somewhere other than the console.
	 */
	protected void report(DockableFrameEvent e){
		DockableFrame dock=e.getDockableFrame();
		String method=ReflectUtil.getCallingMethod();
		System.out.println("########"+dock.getKey()+" "+method+"\t" +
				e.getOppositeDockableFrame() + "\t source "+e.getSource());
	}
}
