package eye.swing;

import eye.swing.widget.EyePanel;
import eye.util.charactoristic.Focusable;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.vodel.FieldVodel;
import eye.vodel.common.TextAreaVodel;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JPopupMenu;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * HTML display for a text area vodel; read-only vodels get no mouse, focus or key handling,
 * editable ones open the html editor on enter or left click.
 */
public abstract class JEditorDisplay<GVodel extends FieldVodel<String>>
		extends JEditorPane implements FocusListener, MouseListener,
		Focusable, PopupMenuListener, KeyListener, VodelDisplay,
		HyperlinkListener {

	/**
	 * needs to be a field vodel currently even though will only be used with
	 * vstrings
	 */
	public final FieldVodel<String> vodel;
	private boolean linkClicked;

	/** rendering flags */
	public int align;

	public JEditorDisplay(TextAreaVodel vodel) {
		// The content type comes first so the value is parsed as HTML; the vodel must be
		// normalized before this.
		super("text/html", vodel.getValue());
		assert vodel.isNormalized() : vodel
				+ " should be normalized before being added to the ui";
		this.vodel = vodel;
		// TODO 2 row were having to disable this because we are getting a weird
		// callback
		setEditable(false);
		// Not focusable by default; only editable vodels turn focus back on below.
		setFocusable(false);
		ColorService.makeTransparent(this);
		setBorder(Styles.notSelectedBorder);
		addHyperlinkListener(this);

		if (!vodel.isReadOnly()) {
			addMouseListener(this);
			setFocusable(true);
			setRequestFocusEnabled(true);
			addFocusListener(this);
			addKeyListener(this);
		}

		if (vodel.delegateMouseScroll) {
			// delegate to outer container unless pushing hit it is then we want
			// to keep the focus here
			addMouseWheelListener(event -> {
				// keep going up until we get something that scrolls
				Container parent = getParent();
				// Walks up to the nearest EyePanel and sends it a copy of the wheel event at (1,
				// 1); with no EyePanel above, the event is dropped.
				while (!(parent instanceof EyePanel)) {
					parent = parent.getParent();
					if (parent == null) {
						return;
					}
				}
				parent.dispatchEvent(new MouseWheelEvent(
						parent,
						event.getID(),
						event.getWhen(),
						event.getModifiers(),
						1, 1,
						event.getClickCount(),
						false,
						event.getScrollType(),
						event.getScrollAmount(),
						event.getWheelRotation()));
			});
		}
		setFont(Styles.Fonts.textBlock);
	}

	public static void setTextAlign(JEditorPane pane, int align) {
		assert align == StyleConstants.ALIGN_CENTER
				|| align == StyleConstants.ALIGN_RIGHT
				|| align == StyleConstants.ALIGN_LEFT
				|| align == StyleConstants.ALIGN_JUSTIFIED;
		StyledDocument doc = (StyledDocument) (pane.getDocument());
		SimpleAttributeSet attr = new SimpleAttributeSet();

		StyleConstants.setAlignment(attr, align);

		// Applies the alignment to every paragraph from offset 0 to the end of the document, which
		// must be a StyledDocument.
		doc.setParagraphAttributes(0, doc.getLength(), attr, false);
	}

	public JPopupMenu createContextMenu() {
		// Read-only vodels get no menu; popup triggers only reach editable ones, as mouse
		// listeners are added only for them.
		if (vodel.isReadOnly()) {
			return null;
		}
		JPopupMenu menu = new JPopupMenu();
		menu.addPopupMenuListener(this);
		menu.setBackground(Color.white);
		menu.setOpaque(true);

		List<ViewAction> actions = getVodelActions();
		for (ViewAction action : actions) {
			menu.add(action);
		}
		return menu;
	}

	@Override
	public void focusGained(FocusEvent event) {
	}

	@Override
	final public void focusLost(FocusEvent e) {
	}

	/**
	 * resolve the current version of the vodel's view - may have changed If we
	 * use this directly we lose the virtues of resolvability - need to change
	 * to getter if we use othere than through keyListener
	 */
	@Override
	public VodelDisplay getCurrent() {
		assert !isShowing(); // I am not current - there has been a change
		FieldView view = (FieldView) vodel.getWidget();
		return view.getDisplay();
	};

	@Override
	public ViewEditor getEditor() {
		return S.getHtmlEditor();
	}

	@Override
	public String getToolTipText() {
		return vodel.getToolTip();
	}

	@Override
	public FieldVodel<String> getVodel() {
		return vodel;
	}

	@Override
	final public List<ViewAction> getVodelActions() {
		return ListUtil.EMPTY_LIST;
	}

	public void goToNext(KeyEvent e) {
	}

	@Override
	public void hyperlinkUpdate(final HyperlinkEvent evt) {
		if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			// Set so the mouse click that activated the link is skipped in mouseClicked instead of
			// opening the editor.
			linkClicked = true;
			final String url = evt.getDescription();
			BrowserUtil.clickOnLink(url);
		}
	}

	@Override
	final public void keyPressed(KeyEvent e) {
		assert S.isAllowFocus() : vodel + "should be currently focussed with " + e;
		assert vodel.getParent() != null : vodel + " should have a parent";
		// Only an unconsumed enter opens the editor; other keys are ignored.
		if (!e.isConsumed()) {
			switch (e.getKeyCode()) {
			case KeyEvent.VK_ENTER:
				showEditor();
				break;
			default:
				return;
			}
		}
	}

	@Override
	final public void keyReleased(KeyEvent e) {
	}

	@Override
	final public void keyTyped(KeyEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (linkClicked) {
			linkClicked = false;
			return;
		}
		if ((InputEvent.BUTTON1_MASK & e.getModifiers()) == InputEvent.BUTTON1_MASK) {
			S.setAllowFocus(true);
			showEditor();
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {

	}

	@Override
	public void mouseExited(MouseEvent e) {

	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (e.isPopupTrigger()) {
			showContextMenu();
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			showContextMenu();
		}
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent event) {
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
	}

	/**
	 * Normally we can't keep the focus on the windows (as we don't know if the
	 * selection is valid) , but here we set explicitly to focus
	 */
	@Override
	public void requestFocus() {
		Log.fine("Request focus: " + this + " is focusable " + isFocusable(),
				"focus");
		super.requestFocus();
	}

	@Override
	public void setText(String text) {
		super.setText(text);

		// working round absen by alignement in rendering
		if (align != StyleConstants.ALIGN_LEFT) {
			setTextAlign(align);
		}
	}

	public void setTextAlign(int align) {
		this.align = align;
		setTextAlign(this, align);
	}

	@Override
	public void showContextMenu() {
		createContextMenu().show(this, getX(), getY() + getHeight());
	}

	/**
	 * explicitly set this to be the current editor. Should be called by user
	 * action
	 */
	@Override
	public boolean showEditor() {
		// can only show one editor at a time
		if (!vodel.isReadOnly()) {
			return S.setEditor(this);
		}
		return false;
	}

	@Override
	public String toString() {
		return getText();
	}

	@Override
	protected void paintComponent(Graphics g) {
		SwingRenderingService.antiAlias(g);
		super.paintComponent(g);
	}
}
