/*
 * Base label component for one term in the formula tree, bound to a TermVodel and to the TermView
 * that was that vodel's widget at construction. It shows either HTML text rendered by OpRenderer
 * or, for a null or empty value, an empty-input icon. It opens the context menu on mouse press and
 * clears S.context when the popup closes. Re-rendering is delegated to the owner view of the
 * enclosing TermWrapper.
 */
package eye.swing.term.widget;

import eye.swing.JLabelDisplay;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.ViewAction;
import eye.swing.term.OpRenderer;
import eye.swing.widget.NavigationHandler;
import eye.util.swing.ImageUtil;
import eye.vodel.term.TermVodel;

import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.PopupMenuEvent;

/**
 * abstract superclass for any component that appears as a label in the
 * strategy/formula tree representation. It shows either a text label or, for
 * an empty value, an empty-input icon.
 */
public abstract class TermButton extends JLabelDisplay<TermVodel> {
	public TermView owner;

	public TermButton(Object labelSource, TermVodel vodel) {
		this(vodel);
		// The label is set after the single-argument constructor has bound the vodel and owner.
		setValue(labelSource);
	}

	public TermButton(TermVodel vodel) {
		super(vodel);
		// The vodel's widget must already be a TermView when the button is built; later widget
		// changes are not picked up by this field.
		owner = (TermView) vodel.getWidget();
		NavigationHandler.disableTabs(this);
	}

	public void edit() {
		// Focus is requested only if S accepted this button as the editor.
		if (S.setEditor(this)) {
			S.getLastEditor().requestFocus();
		}
	}

	@Override
	public void focusGained(FocusEvent event) {
		// Ignored while focus is disallowed or after the vodel has stopped being live.
		if (S.isAllowFocus() && vodel.isLive()) {
			scrollRectToVisible(getBounds());
			super.focusGained(event);
		}
	}

	public int getDepth() {
		return ((TermVodel) vodel).depth;
	}

	public TermContainer getTermContainer() {
		return getWrapper().owner.getContainer();
	}

	@Override
	public String getToolTipText() {
		// In debug mode the tooltip lists the navigation neighbours, the wrapper's global position
		// and the read-only flags.
		if (TermNavigator.DEBUG) {
			TermWrapper wrapper = (TermWrapper) getParent();
			return "<HTML>up:" + up + "<p>down: " + down + "<p><p> left "
					+ left + "<p> right " + right + "<p>" + wrapper.globalX
					+ ", " + wrapper.globalY + "<p> next:" + next
					+ "<p> previous:" + previous + "<p>read only:"
					+ ((TermVodel) vodel).readOnlyVar + ","
					+ vodel.isReadOnly();

		} else
			return super.getToolTipText();
	}

	public List<ViewAction> getVodelActions() {
		List<ViewAction> actions = new ArrayList<ViewAction>();
		// A fresh list is filled by the owner view on each call.
		owner.addWidgetActions(actions, this);
		return actions;
	}

	public TermWrapper getWrapper() {
		return (TermWrapper) super.getParent();
	}

	public boolean isInput() {
		return false;
	}

	public boolean isParentVertical() {
		// False when there is no vodel or the vodel has no parent.
		if (vodel != null && ((TermVodel) vodel).getParent() != null) {
			return ((TermVodel) vodel.getParent()).verticalLayout;
		}
		return false;
	}

	/**
	 * for TermButton, the context menu is shown on mousePressed() rather than
	 * mouseReleased().
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		if (e.isPopupTrigger() && !e.isConsumed())
			showContextMenu();
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent event) {
		S.context = null;
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
		S.context = null;
	}

	/*
	 * intentionally does nothing.
	 */
	@Override
	public final void popupMenuWillBecomeVisible(PopupMenuEvent event) {
	}

	public void setValue(Object labelSource) {
		// Example: null or "" shows the 33×25 empty-input icon with no text, while an Integer 0
		// becomes the label "0".
		if (labelSource == null || (labelSource instanceof String)
				&& ((String) labelSource).length() == 0) {
			setText(null);
			setIcon(ImageUtil.getScaledIcon("empty-input", 33, 25));
			setBorder(Styles.normalBorder);
		} else {
			// The icon is cleared so a button that was empty before does not keep showing it.
			setIcon(null);
			String text = labelSource.toString();
			setText(OpRenderer.getHTMLLabel(text));
		}
	}

	/*
	 * make this term re-render
	 */
	protected void rerender() {
		// Uses the enclosing wrapper's owner, not the owner field set at construction.
		TermView owner = getWrapper().owner;
		owner.rerender();
	}

	/*
	 * make this term re-render, and restore the focus to the given vodel if it
	 * is not null
	 */
	protected final void rerender(TermVodel vodel) {
		rerender();
		// Focus is restored only after the rerender has been requested.
		if (vodel != null)
			vodel.requestFocus();
	}
}
