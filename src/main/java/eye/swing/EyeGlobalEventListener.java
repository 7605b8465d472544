/*
 * Listens to every AWT mouse and key event application-wide, and to focus events when focus
 * logging is configured, once init registers the listener with the toolkit. Mouse presses and
 * clicks in the main window hide dialogs, tips and auto-hide frames and record the current dock.
 * Mouse entry marks the hovered dock, and popup triggers open the context menu of the nearest item
 * wrapper. Key presses re-allow focus, hide tips and alerts, reload the page on F12 and run the
 * current wizard on F6. The current wizard is held statically, and replacing it cancels the
 * previous one while it is still showing.
 */
package eye.swing;

import com.jidesoft.docking.AutoHideContainer;

import eye.client.service.wizard.WizardDialog;
import eye.swing.common.screen.controltree.ConciergeView;
import eye.swing.menu.EqMenuBar;
import eye.swing.term.widget.ItemWrapper;
import eye.swing.term.widget.TermButton;
import eye.util.NumberUtil;
import eye.util.logging.Log;
import eye.util.swing.AbstractBalloonTip;
import eye.util.swing.SwingUtil;
import eye.vodel.page.Env;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.Duration;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTable;

import org.filthy.GhostGlassPane;

/**
 * Some of the tricker stuff in our UI you must sometimes change at the 10,000 ft view.
 */
public final class EyeGlobalEventListener extends MouseAdapter implements AWTEventListener {

	/**
	 * Enables logging of mouse presses and typed keys; read on every dispatched event.
	 */
	public static boolean RECORD_GLOBAL_EVENTS = false;

	private static EyeGlobalEventListener instance;

	private static WizardDialog currentWizard;

	/**
	 * Debugging in spite of the ConciergeTree reload
	 */
	public static ConciergeView checkForReset;

	/**
	 * Clears default cursors set on the component and its ancestors, up to the page view or glass pane.
	 */
	public static void clearCursor(Component c) {
		// Does nothing before the root exists. The walk stops at the page view or glass pane, and
		// only an explicit default cursor is cleared, so the component falls back to its parent's
		// cursor.
		if (S.root == null)
			return;
		while (c != null && !(c instanceof PageView) && !(c instanceof GhostGlassPane)) {
			Cursor cursor = c.getCursor();
			if (cursor != null && cursor.getType() == Cursor.DEFAULT_CURSOR) {
				c.setCursor(null);
			}
			c = c.getParent();
		}
	}

	public static WizardDialog getCurrentWizard() {
		return currentWizard;
	}

	public static void init() {

		// KEY_TYPED events arrive under the key mask, which is why recording needs no extra mask.
		long eventMask = AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK;

		// Not neccessarily very helpful
		if (Log.isConfig("focus")) {
			eventMask |= AWTEvent.FOCUS_EVENT_MASK;
		}
		instance = new EyeGlobalEventListener();
		Toolkit.getDefaultToolkit().addAWTEventListener(instance, eventMask);
	}

	public static void setCurrentWizard(WizardDialog newWizard) {
		// A still-showing previous wizard is cancelled first; a failure there is only logged, so
		// the new wizard is still set.
		if (currentWizard != null && currentWizard.isShowing())
			try {
				currentWizard.callCancel();
			} catch (RuntimeException e) {
				Log.severe(e);
			}
		currentWizard = newWizard;
	}

	/**
	 * Nonzero when any of the three mouse buttons is held, meaning a drag is in progress.
	 */
	private final int buttonsDownMask = InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK
			| InputEvent.BUTTON3_DOWN_MASK;

	/**
	 * Collects typed characters until the next recorded press flushes them as one log line.
	 */
	StringBuilder recordKey = new StringBuilder();

	public EyeGlobalEventListener() {
	}

	public void checkForHideDialog(MouseEvent e, final Component c) {

		// A click inside a dock that is not in auto-hide mode hides any auto-hide frame and makes
		// that dock current; editor docks also clear the concierge wrap state.
		EyeDock dock = EyeDock.getDockFor(c);
		if (dock != null) {

			if (dock.isAutohideShowing() || dock.isAutohide()) {
				// do nothing;

			} else {
				S.docker.hideAutohideFrame();
				S.docker.current = dock;
				if (dock.type == EyeDock.Type.Editor) {
					ConciergeView.clearWrapOrReplace();
				}
			}

		} else if (isMain(c)) {
			// An AutoHideContainer accepted by isMain returns here, so it never reaches the tab
			// handling below.
			if (c instanceof AutoHideContainer)
				return;
			if (S.docker != null)
				S.docker.hideAutohideFrame();
		} else if (c instanceof AutoHideContainer) {
			// maybe hide contents of autohide?
			AutoHideContainer cntr = (AutoHideContainer) c;
			// -1 means the click missed every tab. A click on a tab whose frame is already showing
			// hides that frame and consumes the event.
			int idx = cntr.getSelectedItemIndex(e.getPoint());
			if (idx == -1) {
				// we clicked some invalid place
				S.docker.hideAutohideFrame();
			} else {
				// clicked on a tab whose frame is already showing: hide it and consume the click
				Component cc = cntr.getItemForIndex(idx).getComponent();
				if (cc.isShowing()) {
					S.docker.hideAutohideFrame();
					e.consume();
				}
			}

		} else if (c instanceof EqMenuBar) {
			S.docker.hideAutohideFrame();
		}

	}

	@Override
	public void eventDispatched(AWTEvent e) {
		int type = e.getID();
		// Popup triggers are platform-dependent, arriving on press on some systems and on release
		// on others, so both are checked.
		if (type == MouseEvent.MOUSE_PRESSED) {
			mousePressed((MouseEvent) e);
			checkForContextMenu((MouseEvent) e);
		} else if (type == MouseEvent.MOUSE_RELEASED || type == MouseEvent.MOUSE_PRESSED) {
			checkForContextMenu((MouseEvent) e);
		} else if (type == MouseEvent.MOUSE_ENTERED) {
			mouseEntered((MouseEvent) e);
		} else if (type == KeyEvent.KEY_PRESSED) {
			// Every key press re-allows focus and may force-end a stuck update.
			unlock();
			KeyEvent key = (KeyEvent) e;

			if (S.tip != null) {
				// Key presses from non-components or from within the main window hide the tip;
				// keys typed in dialogs or tips keep it open.
				boolean hide = !(e.getSource() instanceof Component) || isMain((Component) e.getSource());
				if (hide) {
					S.tip.hide();
				}
			}

			if (S.docker == null)
				return;
			// should just put this otherwhere...
			if (S.docker.alertPanel != null)
				S.docker.alertPanel.hideAlert();

			if (key.getKeyCode() == KeyEvent.VK_F12) {
				// Assumes the current page's widget is a PageView.
				PageView view = (PageView) Env.getPage().getWidget();
				view.reload(true);
			}
			// A wizard that has closed is cleared on the next key press; F6 runs a showing one.
			if (getCurrentWizard() != null) {
				if (!getCurrentWizard().isShowing())
					setCurrentWizard(null);
				else if (key.getKeyCode() == KeyEvent.VK_F6) {
					getCurrentWizard().run();
				}
			}
		} else if (type == MouseEvent.MOUSE_CLICKED) {
			mouseClicked((MouseEvent) e);
		} else if (type == FocusEvent.FOCUS_GAINED) {
			if (Log.isFine("focus")) {
				FocusEvent f = (FocusEvent) e;
				Log.fine("focus transfered " + f.getOppositeComponent() + "->" + f.getComponent(), "focus");
			}
		} else if (RECORD_GLOBAL_EVENTS && type == KeyEvent.KEY_TYPED) {
			KeyEvent key = (KeyEvent) e;
			record(key);
		}
	}

	/**
	 * Yikes, not sure about this definition
	 */
	public boolean isMain(Component c) {
		// The instanceof test also stops at null. The walk returns true on reaching the frame,
		// root, toolbar or bar, and false at the first balloon tip or dialog or when the chain
		// ends. It dereferences S.root, so the root must already exist.
		while (c instanceof Component) {
			if (c == S.frame || c == S.root || S.root.toolBar == c || S.root.bar == c) {

				return true;
			}

			if (c instanceof AbstractBalloonTip) {
				return false;
			} else if (c instanceof JDialog) {
				// do not clear tips if dialogs are open
				return false;
			}
			c = c.getParent();
		}
		return false;
	}

	@Override
	public void mouseClicked(final MouseEvent e) {
		Log.fine("Mouse clicked", "control.flow");
		unlock();
		final Component c = e.getComponent();

		// Clicks inside the concierge tree, or before the root and its toolbar exist, are ignored.
		if (isNotReady(c))
			return;
		checkForHideDialog(e, c);

		// Left clicks are forwarded to the last focused component only while focus is allowed.
		if (e.getButton() == MouseEvent.BUTTON1 && S.getLastFocused() != null && S.isAllowFocus()) {
			S.getLastFocused().checkLeftClick(e);
		}

	}

	/**
	 * When no mouse button is held, marks the dock under the mouse as moused over.
	 */
	@Override
	public void mouseEntered(final MouseEvent e) {
		final Component c = e.getComponent();
		// The cursor is cleared even before the docker exists.
		clearCursor(c);
		if (S.docker == null)
			return;
		if ((e.getModifiersEx() & buttonsDownMask) != 0) {
			return;
		}

		Component t = c;
		// exceptions to this rule... alerts probably
		while (t instanceof JComponent) {
			if (t instanceof EyeDock) {
				EyeDock d = (EyeDock) t;
				S.docker.setMousedOver(d);
				break;
			}
			t = t.getParent();
		}

	}

	@Override
	public void mousePressed(final MouseEvent e) {
		final Component c = e.getComponent();
		if (RECORD_GLOBAL_EVENTS) {
			recordPressed(c);
		}

		if (isNotReady(c))
			return;

		// Presses outside the main window, such as in dialogs or tips, skip all of the cleanup
		// below.
		boolean process = isMain(c);
		if (!process) {
			return;
		}

		// Ordering is important! : From here on, we are cleaning up menus
		// on some kind of mouse press.

		S.hideDialogs();
		// Presses inside the tip, or on a table, leave the tip open.
		if (S.tip != null && !S.tip.isAncestorOf(e.getComponent())) {
			if (!(e.getComponent() instanceof JTable))
				S.tip.hide();
		}
		checkForHideDialog(e, c);
		return;
	}

	/**
	 * EquationMenu should likely be managed independently of ConciergeTree
	 */
	protected boolean isNotReady(Component c) {
		return (S.getConciergeTree() != null && S.getConciergeTree().isAncestorOf(c)) || S.root == null
				|| S.root.toolBar == null;
	}

	/**
	 * Re-allows focus and, if an update has been preparing for more than ten seconds, forces it to end.
	 */
	protected void unlock() {
		S.setAllowFocus(true);
		// Example: if an update started preparing 12000 ms ago, 12000 exceeds 10000, so the
		// warning logs 12 seconds and the flag is cleared. With assertions enabled, the assert
		// then throws.
		if (S.root != null && S.root.isPreparingUpdate()) {
			long time = System.currentTimeMillis();
			final long elapsedTime = time - S.root.lastUpdateTime;
			if (elapsedTime > 10000L) {
				Log.warning("Emergency unlock of preparing update. Elapsed time is "
						+ NumberUtil.formatDecimal(Duration.ofMillis(elapsedTime).getSeconds()));
				S.root.setPreparingUpdate(false);
				assert false : "Why did unlock need to get triggered?";
			}
		}
	}

	private void checkForContextMenu(MouseEvent e) {
		if (e.isPopupTrigger()) {
			Component c = e.getComponent();
			// TermButtons get no context menu; otherwise the nearest ItemWrapper ancestor's owner
			// shows its menu.
			if (c instanceof TermButton) {
				return;
			} else if (c instanceof JComponent) {
				while (c != null) {
					if (c instanceof ItemWrapper) {
						final ItemWrapper parent = (ItemWrapper) c;
						parent.owner.showContextMenu();
						break;
					}
					c = c.getParent();
				}
			}
		}
	}

	private void record(KeyEvent key) {
		// The first character after a flush is prefixed with a description of the component that
		// received it.
		if (recordKey.length() == 0) {
			Component txtArea = key.getComponent();
			if (txtArea != null) {
				recordKey.append("typed in " + SwingUtil.format(txtArea) + " ");
			} else {
				recordKey.append("typed ");
			}
		}
		recordKey.append(key.getKeyChar());

	}

	private void recordPressed(Component c) {
		// Pending typed text is logged before the press so the log keeps the order of events.
		if (this.recordKey.length() > 0) {
			Log.info(recordKey.toString(), "global_events");
			recordKey.setLength(0);
		}
		Log.info("pressed " + SwingUtil.format(c), "global_events");
	}

}
