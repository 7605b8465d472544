/*
 * Shows a vodel as a centred label and swaps in an editor through S.setEditor when the user wants
 * to change it. Focus, mouse and key events all go through the shared S state. Hover is tracked
 * with S.setHover. Arrow and Tab keys move focus to the neighbour fields. Enter or a typed letter
 * opens the editor. A left click opens the editor, or falls back to the context menu. The context
 * menu is built from getVodelActions by addActionsToMenu. Subclasses supply getEditor and may
 * override getVodelActions and doControlClick. The neighbour fields are assigned from outside.
 */
package eye.swing;

import com.jidesoft.utils.ColorUtils;

import eye.swing.menu.EyePopupMenu;
import eye.swing.term.widget.BoxEditor;
import eye.swing.term.widget.JMultiLineToolTip;
import eye.swing.term.widget.SingleTermAction;
import eye.swing.term.widget.T;
import eye.swing.term.widget.TermButton;
import eye.swing.term.widget.TermView;
import eye.swing.term.widget.VarButton;
import eye.util.charactoristic.Focusable;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.vodel.FieldVodel;
import eye.vodel.Vodel;
import eye.vodel.term.RootTermVodel;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A component that represents a visual piece of data. It can always display
 * itself as a label but the label can be swapped out for an "editor" when the
 * user would like to make changes to the data.
 * 
 * For example, a vodel that represents of the string "12" could just be
 * displayed as a label "12" but then a combo-box could become visible if the
 * user wanted to edit that data - with "12" as one of its options and selection
 * options like "5" etc etc
 * 
 */
public abstract class JLabelDisplay<GVodel extends Vodel> extends JLabel implements FocusListener,
		MouseListener, Focusable, PopupMenuListener, KeyListener, VodelDisplay {

	public static boolean DEBUG_NAVIGATION = true;
	public final GVodel vodel;
	/**
	 * Neighbours used by goToNext for arrow and Tab keys. Null means there is no neighbour in that
	 * direction, and then a TermButton hands the key to the active frame instead.
	 */
	public JComponent left;
	public JComponent right;
	public JComponent up;
	public JComponent down;
	public JComponent next;
	public JComponent previous;

	public JLabelDisplay(GVodel m) {
		super();
		// Only asserted, so with assertions disabled an unnormalized vodel is still accepted.
		if (!m.isNormalized()) {
			assert false : m + " should be normalized before being added to the ui";
		}
		vodel = m;
		setBorder(Styles.notSelectedBorder);
		addMouseListener(this);
		// Read-only vodels get the decorative colour and, below, no focus or key listeners, so
		// they cannot be focused or typed into.
		if (m.isReadOnly()) {
			setForeground(ColorService.decorative);
		} else {
			setForeground(ColorService.input);
		}
		setHorizontalAlignment(SwingConstants.CENTER);
		setHorizontalTextPosition(SwingConstants.CENTER);
		setVerticalAlignment(SwingConstants.CENTER);
		setVerticalTextPosition(SwingConstants.CENTER);

		if (!m.isReadOnly()) {
			setFocusable(true);
			setRequestFocusEnabled(true);
			addFocusListener(this);
			addKeyListener(this);
		}
		// Registering with the shared manager is what makes Swing call getToolTipText and
		// createToolTip for this label.
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	
	/**
	 * provides a default context menu
	 */
	public EyePopupMenu createContextMenu() {
		// Read-only vodels get no menu, and showContextMenu then shows nothing.
		if (vodel.isReadOnly())
			return null;
		EyePopupMenu menu = createContextMenuWidget();
		addActionsToMenu(menu);
		return menu;
	}

	@Override
	public JToolTip createToolTip() {
		JMultiLineToolTip tip = new JMultiLineToolTip();
		// The background is derived from the current foreground, so read-only and editable labels
		// get different tooltip shades.
		tip.setBackground(ColorUtils.getDerivedColor(getForeground(), 0.95f));
		return tip;
	}

	public void focusGained(FocusEvent event) {
		if (Log.isFine("focus"))
			Log.fine(this + " focus gained " + S.isAllowFocus(), "focus");
		// Focus and mouse hover share the single hover slot in S.
		S.setHover(this);
	}

	public void focusLost(FocusEvent e) {
		if (Log.isFine("focus"))
			Log.fine(this + " focus lost " + S.isAllowFocus() + " to " + e.getOppositeComponent(),
					"focus");
		// Hover is cleared only while focus changes are allowed and only if this label still holds
		// it, so losing focus does not wipe another component's hover.
		if (S.isAllowFocus()) {
			if (S.hovered == this)
				S.setHover(null);
		}
	}

	
	@Override
	public Cursor getCursor() {
		// Guards against calls that arrive before the vodel field is assigned, as overridden
		// methods can be reached from the JLabel constructor.
		if (vodel == null || vodel.killed || vodel.isReadOnly()) {
			return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
		}
		return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	}
	
	/**
	 * mouseReleased writes the editor's showContextMenu flag, so a left click needs a non-null
	 * editor. The typing path in keyPressed fills it only when it is a BoxEditor.
	 */
	abstract public ViewEditor getEditor();

	public EyeDock getEyeDock() {
		// Walks up the parent chain and returns the nearest EyeDock ancestor, or null if none is
		// found.
		Container p = getParent();
		while (p != null) {
			if (p instanceof EyeDock) {
				return (EyeDock) p;
			}
			p = p.getParent();
		}
		return null;
	}

	public String getToolTipText() {
		if (vodel == null) {
			return "";
		}
		return vodel.getToolTip();
	}

	public GVodel getVodel() {
		return vodel;
	}
	

	public List<ViewAction> getVodelActions() {
		// With no actions, addActionsToMenu returns at once and the menu stays empty; subclasses
		// override this to add entries.
		return ListUtil.EMPTY_LIST;
	}
	
	/**
	 * moves the focus to the neighbouring component for tab and arrow keys
	 */
	public final void goToNext(KeyEvent e) {
		// Any Alt or Shift combination returns here unconsumed, so keyPressed goes on to its Enter
		// and typing handling.
		if(e.isAltDown() || e.isShiftDown())
			return;
		JComponent next;
		switch (e.getKeyCode()) {
		case KeyEvent.VK_TAB:
			next = e.isShiftDown() ? previous : this.next;
			break;
			
		case KeyEvent.VK_LEFT:
			next = this.left;
			break;
		case KeyEvent.VK_UP:
			next = this.up;
			break;
		case KeyEvent.VK_RIGHT:
			next = this.right;
			break;
		case KeyEvent.VK_DOWN:
			next = this.down;
			break;
		default:
			return;
		}
		// Consumed even when no neighbour exists, which makes keyPressed stop right after this
		// call.
		e.consume();
		if (next != null) {
			// The hover and context menu are cleared before focus moves, so the old label's state
			// does not linger.
			S.setHover(null);
			S.resetContextMenu();
			next.requestFocus();
		} else if (this instanceof TermButton) {
			S.docker.getActiveFrame().goTo(e);
		}
	}

	/**
	 * sends the event to the field if it is editable
	 */
	@SuppressWarnings("restriction")
	public final void keyPressed(final KeyEvent e) {
		// Keys are ignored entirely while focus changes are disallowed.
		if (!S.isAllowFocus()) {
			return;
		}
		assert vodel.getParent() != null : vodel + " should have a parent";
		// Navigation runs first; a consumed event means a navigation key was handled.
		goToNext(e);
		if(e.isConsumed())
			return;
		switch (e.getKeyCode()) {
		case KeyEvent.VK_ENTER:
			showEditor();
			return;
		}

		/**
		 * start editing
		 */

		if (e.getModifiers() != 0 || e.getModifiersEx() != 0 || e.isActionKey()) {

		} else if (!e.isConsumed() && Character.isAlphabetic(e.getKeyChar())) {
			// Unmodified letters start editing, unless the vodel is read-only or sits directly
			// under a RootTermVodel.
			if (e.isMetaDown() || e.isActionKey() || vodel.isReadOnly() || vodel.getParent() instanceof RootTermVodel) {

			} else {
				/**
				 * start typing
				 */
				setText(KeyEvent.getKeyText(e.getKeyCode()));
				// The letter is written by a LazyAction scheduled on the event thread, so it runs
				// after showEditor's call. For example, pressing A gives the key text "A", which
				// is lowercased to "a" in the BoxEditor's field.
				showEditor();
				new LazyAction() {
					@Override
					public void run() {
						if (getEditor() instanceof BoxEditor) {
							BoxEditor editor = (BoxEditor) getEditor();
							JTextField field = (JTextField) editor.input;
							field.setText(KeyEvent.getKeyText(e.getKeyCode()).toLowerCase());
						}
					}
				};
			}
		}
	}

	public void keyReleased(KeyEvent e) {

	}

	public void keyTyped(KeyEvent e) {

	}

	public final void mouseClicked(MouseEvent e) {

	}

	public void mouseEntered(MouseEvent e) {
		// Hover is claimed only when focus changes are allowed and the vodel exists and is
		// editable; otherwise any hover is cleared.
		if (!S.isAllowFocus() || vodel == null || vodel.isReadOnly()) {
			S.setHover(null);
		} else {
			S.setHover(this);
		}
	}

	public void mouseExited(MouseEvent e) {
		S.setHover(null);
	}

	
	public void mousePressed(MouseEvent e) {
		// Popup triggers are checked on both press and release, because platforms differ in which
		// of these events carries the trigger.
		if(e.isPopupTrigger() && !e.isConsumed()) {
			showContextMenu();
		}
	}


	public void mouseReleased(MouseEvent e) {
		if(e.isConsumed())
			return;
		if (e.isPopupTrigger()) {
			showContextMenu();
		} else if (e.isControlDown()) {
			doControlClick();
		} else if ((InputEvent.BUTTON1_MASK & e.getModifiers()) == InputEvent.BUTTON1_MASK) {
			/**
			 * left button click opens the editor, or the context menu if it cannot be edited
			 */
			S.setAllowFocus(true);
			// The editor flag is set before showEditor. showEditor fails only for read-only
			// vodels, and then the context menu path runs instead.
			getEditor().showContextMenu = true;
			if (!showEditor()) {
				showContextMenu();
			}
		}
	}

	public void popupMenuCanceled(PopupMenuEvent event) {
		// Every popup event, including becoming visible, clears the shared S.context.
		S.context = null;

	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
		S.context = null;
	}

	public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
		S.context = null;
	}

	public final void requestFocus() {
		// A dead vodel is only logged and never gets focus.
		if (vodel.isLive()) {
			assert vodel.getParent() != null;
			if (Log.isConfig("focus"))
				Log.config("request focus: " + this + " is focusable " + isFocusable(), "focus");
			// For field vodels, a deferred step either takes focus (read-only) or makes this S's
			// editor. The plain focus request below still runs at once for every live vodel.
			if (vodel instanceof FieldVodel) {
				new LazyAction() {
					@Override
					public void run() {
						if (vodel.isReadOnly()) {
							JLabelDisplay.super.requestFocus();
						} else {
							S.setEditor(JLabelDisplay.this);
						}
					}
				};
			}
			super.requestFocus();
		} else {
			Log.info(vodel + " is dead and yet being requested to focus");
		}
	}

	@Override
	public final void showContextMenu() {
		// If another display was active, this first tries to close its editor. When that succeeds,
		// the menu is retried on the event thread, or handed to the owning TermView's menu if this
		// label is not showing and is not a VarButton. Either way this call returns without a
		// menu.
		if (S.getLastDisplay() != null && S.getLastDisplay() != this) {
			if (S.setEditor(null)) {
				new LazyAction(this) {
					@Override
					public void run() {
						if (isShowing())
							showContextMenu();
						else if(vodel.getWidget() instanceof TermView && !(JLabelDisplay.this instanceof VarButton)) {
							TermView view = (TermView) vodel.getWidget();
							view.showContextMenu();
						}
					}
				}.run();
			}
			return;
		}
		// Term widgets are highlighted and given focus before the menu opens.
		if (vodel.getWidget() instanceof TermView) {
			TermView view = (TermView) vodel.getWidget();
			T.setHighlight(view);
			requestFocus();
		}
		S.resetContextMenu();
		EyePopupMenu menu = createContextMenu();
		// The position is given in this label's coordinates, offset by the label's own position
		// and its height.
		if (menu != null)
			menu.show(this, getX(), getY() + getHeight());

	}

	/**
	 * Returns whether an editor was requested; read-only vodels return false without touching S.
	 */
	public boolean showEditor() {
		if (!vodel.isReadOnly()) {
			S.setEditor(this);
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		// Log lines that print a display show its current label text.
		return getText();
	}
	
	protected void addActionsToMenu(EyePopupMenu menu) {
		List<ViewAction> actions = getVodelActions();
		if (actions.size() == 0) {
			return;
		}
		boolean addSep = false;
		// Separators are deferred: addSepAfter only marks one to be emitted before the next action
		// reached, so none trails the menu. The pending separator is emitted before the visibility
		// check, so a hidden action still consumes it. For example, A with addSepAfter, then B
		// hidden, then C gives A, separator, C.
		for (ViewAction action : actions) {
			if (addSep) {
				menu.addSeparator();
				addSep = false;
			}
			if (action instanceof SingleTermAction) {
				SingleTermAction single = (SingleTermAction) action;
				if (!single.shouldShowInMenu()) {
					continue;
				}
			}
			// Actions with a parentAction are left out of the top level but still set the
			// separator flag.
			if (action.parentAction == null) {
				menu.add(action);
			}
			addSep = action.addSepAfter;
		}
	}

	protected EyePopupMenu createContextMenuWidget() {
		// Registering this label as the listener makes popup events clear S.context.
		EyePopupMenu menu = new EyePopupMenu();
		menu.addPopupMenuListener(this);
		menu.setBackground(Color.white);
		menu.setOpaque(true);
		return menu;
	}

	protected void doControlClick() {
		
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		// Anti-aliasing is switched on before JLabel paints the text.
		SwingRenderingService.antiAlias(g);
		super.paintComponent(g);
	}
}
