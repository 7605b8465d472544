/*
 * Combo-box popup that shows either the combo's own list or a custom component taken from the
 * JYComboBox, with an optional drag handle at the bottom for resizing. Showing it registers a
 * global AWT key and mouse listener and, for the first open popup, a window listener on the
 * combo's window. A press outside every open popup, or certain keys, closes it. A static list
 * shared by all instances records open popups in the order they were shown, so only the newest
 * reacts to keys and presses inside any of them don't close the others. The size comes from the
 * combo's popup width and height, the content's preferred size, or the last drag, depending on the
 * restorable flag.
 */
package de.javasoft.swing.plaf.jycombobox;

import de.javasoft.plaf.synthetica.SyntheticaLookAndFeel;
import de.javasoft.plaf.synthetica.SyntheticaState;
import de.javasoft.plaf.synthetica.painter.JYComboBoxPainter;
import de.javasoft.swing.JYComboBox;
import de.javasoft.swing.jycombobox.IPopupComponentInitializer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.FocusManager;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.MenuSelectionManager;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.synth.Region;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthLookAndFeel;
import javax.swing.plaf.synth.SynthStyle;

public class ComponentPopup extends BasicComboPopup implements AWTEventListener, WindowListener {
	private static final long serialVersionUID = 7196620101607920884L;
	/**
	 * True when "java.version" starts with "1.5."; it makes drag resizing revalidate and repaint
	 * the window by hand, and makes hiding hand focus back to the combo on a later event.
	 */
	private static final boolean JAVA5 = System
			.getProperty("java.version").startsWith("1.5.");
	
	/**
	 * Cached sizes: getPreferredSize and drags overwrite them, and they are kept only when
	 * sizeRestorable is set and the value is positive.
	 */
	private int preferredWidth; // preferred width
	private int preferredHeight; // preferred height
	private boolean resizable; // whether the user is allowed to resize the popup
	private boolean sizeRestorable; // used to restore popup size

	private int dragStartX, dragStartY; // position on mouse drag start
	private Rectangle dragBounds; // bounds of popup on mouse drag start

	/**
	 * Set whenever a mouse press closes the popup. Until it is cleared, installHandler refuses to
	 * show the popup unless the combo sits directly in a JTable, so a show request caused by that
	 * same press is ignored.
	 */
	private boolean openLocked; // this is used by the combo if clicked several
							// times

	private static ArrayList<ComponentPopup> popupList = new ArrayList<ComponentPopup>();


	public ComponentPopup(JComboBox box) {
		super(box);
	}

	/**
	 * True when no custom popup component was supplied and configureScroller put the combo's list
	 * in the viewport.
	 */
	private boolean isComboListPopup(){
		if(scroller.getViewport().getView() == list)
			return true;
		return false;
	}
	private boolean isPopupFocusable(){
		return !isComboListPopup();
	}
	public void setPreferredWidth(int preferredWidth){
		this.preferredWidth = preferredWidth;
	}
	public void setPreferredHeight(int preferredHeight){
		this.preferredHeight = preferredHeight;
	}
	/**
	 * Rebuilds the scroller's view from the combo's current popup component, falling back to the
	 * list when it has none.
	 */
	public void setPopupComponent(JComponent comp){
		configureScroller();
	}
	public void setResizable(boolean resizable){
		this.resizable = resizable;
		// The handle is found by the name given in createResizeHandle, so configurePopup must have
		// added it before this runs.
		SyntheticaLookAndFeel.findComponent("JYComboBox.ResizeHandle", this).setVisible(resizable);
	}
	public boolean isResizable(){
		return resizable;
	}
	public void setSizeRestorable(boolean restorable) {
		this.sizeRestorable = restorable;
	}
	public boolean isSizeRestorable() {
		return sizeRestorable;
	}
	public Dimension getPreferredSize(){
		int preferredWidthOffset	= 0;
		int preferredHeightOffset 	= 0;
		// Popup insets from the Synth style shrink the popup here and shift it in show. Table cell
		// editors skip both steps.
		if(UIManager.getLookAndFeel() instanceof SynthLookAndFeel && !SyntheticaLookAndFeel.getClientProperty("JComboBox.isTableCellEditor", comboBox, false)){
			SynthStyle style 		= SynthLookAndFeel.getStyle(comboBox, Region.COMBO_BOX);
	        SynthContext context 	= new SynthContext(comboBox, Region.COMBO_BOX, style, 0);
	        Insets popupInsets 		= (Insets)style.get(context, "ComboBox.popupInsets");
	        if(popupInsets != null){
	        	preferredWidthOffset -= (popupInsets.left + popupInsets.right);
	        	preferredHeightOffset -= (popupInsets.top + popupInsets.bottom);
	        }
		}

        int popupWidth = ((JYComboBox) comboBox).getPopupWidth();
        // Example: popupWidth 300 and not restorable gives 300. Restorable with 250 cached from a
        // drag keeps 250. popupWidth 0 and not restorable recomputes from the content each time.
        if (popupWidth <= 0 || sizeRestorable) {
            if (preferredWidth <= 0 || !sizeRestorable) {
                if (isComboListPopup()) {
                	preferredWidth = super.getPreferredSize().width + preferredWidthOffset;
                } else {
                    // A custom component is sized from its own preferred width plus this popup's
                    // insets, minus the style insets.
                    preferredWidth = preferredWidthOffset + this.scroller.getViewport().getView().getPreferredSize().width + getInsets().left + getInsets().right;
                }
            }
        } else {
        	preferredWidth = popupWidth;
        }

        int popupHeight = ((JYComboBox) comboBox).getPopupHeight();
        if (popupHeight <= 0 || sizeRestorable) {
            if (preferredHeight <= 0 || !sizeRestorable) {
                if (isComboListPopup()) {
                	preferredHeight = super.getPreferredSize().height + preferredHeightOffset;
                } else {
                    preferredHeight = preferredHeightOffset + this.scroller.getViewport().getView().getPreferredSize().height + getInsets().top + getInsets().bottom;
                    // The handle sits in BorderLayout.SOUTH and takes its own height below the
                    // content, so that height is added only while the handle is visible.
                    if (resizable && !isComboListPopup()) {
                        preferredHeight += SyntheticaLookAndFeel.findComponent("JYComboBox.ResizeHandle", this).getPreferredSize().height;
                    }
                }
            }
        } else {
        	preferredHeight = popupHeight;
        }
        return new Dimension(preferredWidth, preferredHeight);
	}
	/**
	 * Overridden to configure the list with the combo's font and renderer
	 * and to take over the combo's selection.<br>
	 */
	protected void configureList() {
		// The list is made non-focusable so keyboard focus stays on the combo while the list popup
		// is open.
		list.setFont(comboBox.getFont());
		list.setCellRenderer(comboBox.getRenderer());
		list.setFocusable(false);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		int selectedIndex = comboBox.getSelectedIndex();
		// Index -1 means the combo has no selection, so the list selection is cleared instead of
		// set.
		if (selectedIndex == -1) {
			list.clearSelection();
		} else {
			list.setSelectedIndex(selectedIndex);
			list.ensureIndexIsVisible(selectedIndex);
		}
		installListListeners();
	}
	protected void configurePopup() {
		super.configurePopup();
		// Discards the layout built by the superclass and rebuilds it with the scroller in the
		// centre and the resize handle in the south. The handle must be added before setResizable,
		// which looks it up by name.
		this.removeAll();
		this.setLayout(new BorderLayout());
		this.add(scroller);
		this.add(createResizeHandle(), BorderLayout.SOUTH);
		JYComboBox comboBox = (JYComboBox) this.comboBox;
		setPreferredWidth( comboBox.getPopupWidth() );
		setPreferredHeight( comboBox.getPopupHeight() );
		setResizable( comboBox.isPopupResizable());
		setSizeRestorable( comboBox.isPopupSizeRestorable() );
	}
	public void show(Component invoker, int x, int y) {
		// Goes with the reduction in getPreferredSize. With left and right insets of 2, the width
		// shrinks by 4 and x moves right by 2, which leaves a 2-pixel margin on each side.
		if(UIManager.getLookAndFeel() instanceof SynthLookAndFeel && !SyntheticaLookAndFeel.getClientProperty("JComboBox.isTableCellEditor", (JComponent)invoker, false)){
			SynthStyle style 		= SynthLookAndFeel.getStyle((JComponent)invoker, Region.COMBO_BOX);
	        SynthContext context 	= new SynthContext((JComponent)invoker, Region.COMBO_BOX, style, 0);
	        Insets popupInsets 		= (Insets)style.get(context, "ComboBox.popupInsets");
	        if(popupInsets != null){
	        	x += popupInsets.left;
	        	y += popupInsets.top;
	        }
		}
		super.show(invoker, x, y);
	}

	/**
	 * Creates a handle to resize the popup window.
	 */
	protected JComponent createResizeHandle() {
		JPanel resizePanel = new JPanel(new BorderLayout()) {
			private static final long serialVersionUID = -6512380715333168624L;

			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (UIManager.getLookAndFeel() instanceof SyntheticaLookAndFeel) {
					JYComboBoxPainter.getInstance()
							.paintResizeHandle(comboBox, new SyntheticaState(0),
									g, 0, 0, getWidth(), getHeight());
				}else{
					int	offset = 1,
						yOffset = 2, 
						width = getWidth();
					g.setColor(new Color(0xc0c0c0));
                	g.drawLine(offset, yOffset, offset + width - offset * 2 - 1, yOffset);
                	g.drawLine(offset, yOffset + 2, offset + width - offset * 2 - 1, yOffset + 2);
				}
			};
		};
		// Default height is 7. Width 0 is enough because BorderLayout stretches south components
		// across the full width.
		int handleSize = SyntheticaLookAndFeel.getInt("JYComboBox.resizeHandle.size", comboBox, 7);
		resizePanel.setPreferredSize(new Dimension(0, handleSize));
		// setResizable and getPreferredSize find the handle by this name.
		resizePanel.setName("JYComboBox.ResizeHandle");
		resizePanel.setOpaque(SyntheticaLookAndFeel.getBoolean("JYComboBox.resizeHandle.opaque", comboBox, true));
		resizePanel.addMouseListener(new MouseAdapter() {
			// Records the screen point and window bounds at the start of a drag, so each drag
			// event computes its size from the start rather than adding up deltas.
			public void mousePressed(MouseEvent e) {
				Point p = e.getPoint();
				SwingUtilities.convertPointToScreen(p, e.getComponent());
				dragStartX = p.x;
				dragStartY = p.y;
				Window window = SwingUtilities
						.getWindowAncestor(e.getComponent());
				dragBounds = window.getBounds();
			}

			public void mouseReleased(MouseEvent e) {
				e.getComponent().setCursor(Cursor.getDefaultCursor());
			}
		});
		resizePanel.addMouseMotionListener(new MouseMotionListener() {
			public void mouseMoved(MouseEvent e) {
				Component comp = e.getComponent();
				Rectangle bounds = comp.getBounds();
				bounds.x = 0;
				bounds.y = 0;
				// The rightmost edgeSize pixels (default 16) show the SE cursor, which resizes
				// both ways; the rest shows S, which resizes height only. On a handle 200 wide, x
				// below 184 gives S.
				bounds.width -= SyntheticaLookAndFeel.getInt("JYComboBox.resizeHandle.edgeSize", comboBox, 16);
				boolean inside = bounds.contains(e.getPoint());
				comp.setCursor(new Cursor(inside ? Cursor.S_RESIZE_CURSOR
						: Cursor.SE_RESIZE_CURSOR));
			}

			public void mouseDragged(MouseEvent e) {
				Component comp = e.getComponent();
				Cursor cur = comp.getCursor();
				// The drag mode is read from the cursor last set by mouseMoved.
				boolean fixX = cur.getType() == Cursor.S_RESIZE_CURSOR;
				Point p = e.getPoint();
				SwingUtilities.convertPointToScreen(p, comp);
				// Example: the press was at screen y 500 with window height 200, and a drag to y
				// 540 makes the height 240. The new size is cached so getPreferredSize can restore
				// it when sizeRestorable is set.
				int x = fixX ? 0 : p.x - dragStartX;
				int y = p.y - dragStartY;
				Window window = SwingUtilities.getWindowAncestor(e
						.getComponent());
				window.setBounds(dragBounds.x, dragBounds.y, dragBounds.width
						+ x, dragBounds.height + y);
				preferredWidth = dragBounds.width + x;
				preferredHeight = dragBounds.height + y;
				if (JAVA5) {
					window.validate();
					window.repaint();
				}
			}
		});
		return resizePanel;
	}

	protected JScrollPane createScroller() {
		return new JScrollPane();
	}

    protected void configureScroller(){
    	super.configureScroller();
    	// An existing name is kept; the default name is given only when none is set.
    	if(scroller.getName() == null)
    		scroller.setName("ComboBox.scrollPane");
    	
		JComponent popupComp = ((JYComboBox)comboBox).getPopupComponent();
		if(popupComp == null)
			popupComp = list;
		
    	// The list never scrolls horizontally; a custom component gets a horizontal bar when it
    	// needs one.
    	scroller.setHorizontalScrollBarPolicy(popupComp == list ? ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER : ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroller.setViewportView(popupComp);
        
		if(popupComp != list)
			scroller.getHorizontalScrollBar().setFocusable(false);

		scroller.setBorder(new EmptyBorder(0, 0, 0, 0));
		
	}    
    
	/**
	 * Overridden to do nothing instead of calling the
	 * <code>MenuSelectionManager</code>.<br>
	 * All the things are done through the AWT listeners.
	 */
	public void menuSelectionChanged(boolean isIncluded) {
	}

	/**
	 * Overridden to create and release the neccessary listeners.
	 */
	public void setVisible(boolean b) {
		// Showing and hiding go only through the handlers, which also call the superclass
		// setVisible.
		if (b) {
			installHandler();
		} else {
			uninstallHandler();
		}
	}

	/**
	 * Tests if the mouse event <code>e</code> was performed over the given
	 * popup window.
	 */
	private boolean isPressedWithinPopup(ComponentPopup popup, MouseEvent e) {
		// A popup that is not showing has no screen location (getLocationOnScreen would throw), so
		// it counts as not containing the press.
		if (!popup.isShowing())
			return false;
		Point loc = popup.getLocationOnScreen();
		Rectangle rect = new Rectangle(loc.x, loc.y, popup.getWidth(), popup.getHeight());
		Point p = e.getPoint();
		SwingUtilities.convertPointToScreen(p, e.getComponent());
		return rect.contains(p);
	}

	/**
	 * Installs the listeners and shows the popup.
	 */
	private void installHandler() {
		if (openLocked && !(comboBox.getParent() instanceof JTable)){
			return;
		}
		// Lets a custom component prepare itself from the combo before each showing.
		Component comp = scroller.getViewport().getView();
		if(comp instanceof IPopupComponentInitializer)
			((IPopupComponentInitializer)comp).initializePopupComponent((JYComboBox)comboBox);
		
		popupList.add(this);
		Toolkit.getDefaultToolkit().addAWTEventListener(this,
				AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
		// Only the first of the open popups attaches the window listener to the combo's window.
		if (popupList.size() == 1) {
			SwingUtilities.getWindowAncestor(comboBox).addWindowListener(this);
		}
		super.setVisible(true);
		
		// Custom components need a focusable popup window to receive keys; the list popup keeps
		// focus on the combo.
		if(isPopupFocusable()){
			Window window = SwingUtilities.getWindowAncestor(this); 
			window.setName("###focusableSwingPopup###");
			window.setFocusableWindowState(true);
		}
		// Deferred so the focus request runs after the popup window is actually shown.
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				Component defaultComponent = FocusManager.getCurrentManager().getDefaultFocusTraversalPolicy().getDefaultComponent(ComponentPopup.this);
				if(isPopupFocusable() && defaultComponent != null){
					defaultComponent.requestFocus();
				}
			}});
	}

	/**
	 * Removes the created listeners and hides the popup.
	 */
	private void uninstallHandler() {
		Toolkit.getDefaultToolkit().removeAWTEventListener(this);
		Window window = SwingUtilities.getWindowAncestor(comboBox);
		 if(window != null)
			 window.removeWindowListener(this);
		// Clears any menu selection path left over from the popup being open.
		MenuSelectionManager.defaultManager().clearSelectedPath();
		super.setVisible(false);
		popupList.remove(this);
		if (JAVA5) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Focus returns to the combo only when no menu path was selected in the
					// meantime.
					if (isPopupFocusable() && MenuSelectionManager.defaultManager().getSelectedPath().length == 0){
						comboBox.requestFocus();
					}

				}
			});
		}
	}

	/**
	 * Handles all <code>MouseEvent</code> and <code>KeyEvent</code> to
	 * close this popup if necessary. Special behaviour and handling if the combo
	 * is used inside a table cell editor.
	 */
	public void eventDispatched(final AWTEvent evt) {
		if (evt.getID() == KeyEvent.KEY_PRESSED) {
			KeyEvent e = (KeyEvent) evt;
			// Only the most recently shown popup reacts to keys, so Escape closes one level at a
			// time.
			if (popupList.get(popupList.size() - 1) != this) {
				return;
			}
			final int key = e.getKeyCode();
			// Escape always closes. Enter and Tab close only the list popup, because a focusable
			// custom component needs those keys. Escape and Tab fire a cancel; Enter does not.
			if (key == KeyEvent.VK_ESCAPE || !isPopupFocusable()
					&& key == KeyEvent.VK_ENTER
					|| !isPopupFocusable() && key == KeyEvent.VK_TAB) {
				if (key == KeyEvent.VK_ESCAPE || key == KeyEvent.VK_TAB) {
					firePopupMenuCanceled();
				}
				
				// Hiding is deferred until the current key event has finished dispatching.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setVisible(false);
					}
				});
			}
		}

		// When this popup is not showing, the block below is skipped and the press goes straight
		// to the closing steps.
		if (evt.getID() == MouseEvent.MOUSE_PRESSED) {
			MouseEvent e = (MouseEvent) evt;
			Component comp = e.getComponent();
			if (isShowing()) {
				boolean pressedWithin = false;
				for (Iterator iter = popupList.iterator(); iter.hasNext();) {
					ComponentPopup popup = (ComponentPopup) iter.next();
					pressedWithin |= isPressedWithinPopup(popup, e);
				}
				if (!pressedWithin) {
					// In a table cell editor, a press on the combo or its arrow button hides the
					// popup later and returns without a cancel and without setting the lock.
					if ((comp == comboBox || "ComboBox.arrowButton".equals(comp.getName())) && comboBox.getParent() instanceof JTable) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								setVisible(false);
							}
						});
						return;
					} else {
						firePopupMenuCanceled();
					}
				} else {
					// A press inside some popup is handled only by the newest one; older popups
					// ignore it.
					if (popupList.get(popupList.size() - 1) != this) {
						return;
					}
					// A press inside a custom popup returns and keeps it open. In the list popup,
					// only a press on the list itself copies the selection to the combo and
					// closes; presses elsewhere, such as on the scrollbar, return. A press in an
					// older popup closes this one.
					if (!isPressedWithinPopup(this, e) || isComboListPopup()) {
						if (isComboListPopup() && SwingUtilities.isDescendingFrom(comp, this)) {
							if (comp != list)
								return;
							comboBox.setSelectedIndex(list.getSelectedIndex());
						}
						
					} else {
						return;
					}
				}

			}
			openLocked = true;
			setVisible(false);
			// When the "JYComboBox.closePopupByArrowButton" property is on (the default), the lock
			// is released on a later event-queue turn, so a show request caused by this same press
			// still finds it set.
			if(SyntheticaLookAndFeel.getClientProperty("JYComboBox.closePopupByArrowButton", comboBox, true).booleanValue())
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						openLocked = false;
					}
				});
			else
				openLocked = false;
		}
	}
	
	public void windowOpened(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {

	}

	public void windowClosed(WindowEvent e) {

	}

	public void windowIconified(WindowEvent e) {

	}

	public void windowDeiconified(WindowEvent e) {

	}

	public void windowActivated(WindowEvent e) {

	}

	/**
	 * The popup hides whenever the combo's window loses activation.
	 */
	public void windowDeactivated(WindowEvent e) {
		setVisible(false);
	}

}
