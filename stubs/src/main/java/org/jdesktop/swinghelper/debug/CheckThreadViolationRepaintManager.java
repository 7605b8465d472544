// Stand-in for SwingHelper's org.jdesktop.swinghelper.debug.CheckThreadViolationRepaintManager: a repaint manager
// that reports Swing components repainted or invalidated off the event dispatch thread (with complete check
// every such call, otherwise only the calls that come straight from repaint()).
package org.jdesktop.swinghelper.debug;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

public class CheckThreadViolationRepaintManager extends RepaintManager {
	private boolean completeCheck = true;

	public CheckThreadViolationRepaintManager() {
	}

	public void setCompleteCheck(boolean completeCheck) {
		this.completeCheck = completeCheck;
	}

	@Override
	public synchronized void addInvalidComponent(JComponent component) {
		check(component);
		super.addInvalidComponent(component);
	}

	@Override
	public void addDirtyRegion(JComponent component, int x, int y, int w, int h) {
		check(component);
		super.addDirtyRegion(component, x, y, w, h);
	}

	private void check(JComponent c) {
		if (SwingUtilities.isEventDispatchThread())
			return;
		StackTraceElement[] stack = new Throwable().getStackTrace();
		boolean fromRepaint = false;
		for (StackTraceElement e : stack) {
			if (e.getMethodName().equals("repaint"))
				fromRepaint = true;
			// imageUpdate comes from the image loading threads and is allowed
			if (e.getMethodName().equals("imageUpdate"))
				return;
		}
		if (completeCheck || fromRepaint) {
			Exception violation = new IllegalStateException("Swing component used off the event dispatch thread: " + c);
			violation.printStackTrace();
		}
	}
}
