/*
 * Provides the base editor for a term button: it opens over a TermButton display, tracks that
 * button's TermContainer, and adds key handling on top of ViewEditor. doBegin records the
 * display's container and registers this editor with the display's TermWrapper; doCleanup reverses
 * that by clearing parentContainer and display and unregistering from the parent wrapper. Ctrl
 * plus an arrow key (without Shift) finishes the edit and then moves from the button; Delete and
 * Escape are handled and consumed here; every other key goes to the superclass.
 */
package eye.swing.term.widget;

import eye.swing.S;
import eye.swing.ViewEditor;
import eye.util.swing.KeyStrokeUtil;
import eye.vodel.term.TermVodel;

import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

public abstract class TermEditor<GTerm extends TermVodel, Input extends JComponent, GButton extends TermButton>
	extends ViewEditor<GTerm, Input, GButton> {

	TermContainer parentContainer;

	protected TermEditor() {
		super(new GridBagLayout());
	}

	@Override
	public void doCleanup() {
		if (vodel.isLive()) {
			T.setHighlight(null);
			S.resetContextMenu();
		}
		parentContainer = null;
		display = null;
		S.clearFocus();
		if (getParent() != null) {
			getParent().setEditor(null);
		}
	}

	/**
	 * Modify the Key behaviour adding termButton navigation
	 */
	@Override
	public void doKeyPressed(KeyEvent e) {
		// Events already consumed elsewhere are skipped, so the same key is never acted on twice.
		if (e.isConsumed()) {
			return;
		}
		// When the vodel is no longer usable the editor tears itself down instead of handling the
		// key.
		if (!isGoodVodel()) {
			cleanup();
			assert (vodel.getParent() != null) : vodel + " should have a parent";
			return;
		}
		if (KeyStrokeUtil.isControlDown(e) && !e.isShiftDown()) {
			switch (e.getKeyCode()) {
				case KeyEvent.VK_LEFT:
				case KeyEvent.VK_RIGHT:
				case KeyEvent.VK_UP:
				case KeyEvent.VK_DOWN:
					// The button is read before finish(), and it only moves when finish() returns
					// true.
					TermButton button = (TermButton) display;
					if (finish()) {
						button.goToNext(e);
					}
					break;
				default:
					super.doKeyPressed(e);
					return;
			}
		} else {
			switch (e.getKeyCode()) {
				case KeyEvent.VK_DELETE:
					doDelete();
					break;
				case KeyEvent.VK_ESCAPE:
					cleanup();
					break;
				// Unhandled keys return right after delegating, so the e.consume() below applies
				// only to Delete and Escape.
				default:
					super.doKeyPressed(e);
					return;
			}
			e.consume();
		}
	}

	@Override
	public void focusGained(FocusEvent e) {
		super.focusGained(e);
		// display is null after doCleanup, so it is checked before the highlight is set.
		if (display != null) {
			T.setHighlight(((TermButton) display).owner);
		}
	}

	@Override
	public TermWrapper getParent() {
		// The editor must sit directly inside a TermWrapper; doCleanup relies on this to call
		// setEditor(null).
		return (TermWrapper) super.getParent();
	}

	@Override
	protected void doBegin() {
		// the display is the one that created us, this is the one that has a pointer into the real container
		parentContainer = ((display).getTermContainer());
		((TermButton) display).getWrapper().setEditor(this);
		TermView view = (TermView) vodel.getWidget();
		T.setHighlight(view);
	}

	// delete can be called even if the editor was not editing
	protected void doDelete() {
		// The owner is read before cleanup because doCleanup sets display to null.
		TermView owner = ((TermButton) display).owner;
		cleanup();
		owner.callDelete();
	}

	@Override
	protected void doFinish() {
	}

	TermContainer getTermContainer() {
		return parentContainer;
	}

}
