package de.javasoft.swing;

import de.javasoft.plaf.synthetica.SyntheticaLookAndFeel;
import de.javasoft.plaf.synthetica.painter.SyntheticaBasicIconPainter;
import de.javasoft.swing.plaf.DropDownButtonUI;
import de.javasoft.swing.plaf.addons.DropDownButtonAddon;
import de.javasoft.synthetica.addons.SyntheticaAddons;
import de.javasoft.synthetica.addons.SyntheticaAddonsUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.GeneralPath;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.synth.SynthContext;

import org.jdesktop.swingx.plaf.AbstractComponentAddon;
import org.jdesktop.swingx.plaf.LookAndFeelAddons;

/**
 * A drop down button
 */
public class DropDownButton extends JButton implements PopupMenuListener, PropertyChangeListener {

    private static final long serialVersionUID = 1285169006195587840L;
    /**
     * The UI identifier
     */
    public static final String uiClassID = "DropDownButtonUI";
    private static Object HIDE_POPUP_KEY = new JComboBox().getClientProperty( "doNotCancelPopup" );
    protected static AbstractComponentAddon addon = new DropDownButtonAddon();
    static {
        SyntheticaAddons.contribute(addon);
    }

    private JButton mainButton;
    private JButton arrowButton;
    /**
     * The popup menu
     */
    protected JPopupMenu popup;
    
    private int arrowIconSpace;
    private boolean useLargeArrowIcon = false;
    private Icon arrowIcon = null;
    private int horizontalPopupMenuPosition = JToggleButton.LEFT;
    private int verticalPopupMenuPosition = JToggleButton.BOTTOM;

    private MouseListener mainButtonMouseListener;
    private MouseListener arrowButtonMouseListener;

    private boolean initDone;

    /**
     * Creates a new drop down button with the specified action
     *
     * @param action
     */
    public DropDownButton(Action action) {
        super(action);
        init();
        // the action set the text and icon before init added the listener that hands them on
        getMainButton().setText(getText());
        getMainButton().setIcon(getIcon());
    }

    /**
     * Creates a new drop down button with the specified title
     *
     * @param text
     */
    public DropDownButton(String text) {
        getMainButton().setText(text);
        init();
    }

    /**
     * Creates a new drop down button with the specified icon
     *
     * @param icon
     */
    public DropDownButton(Icon icon) {
        getMainButton().setIcon(icon);
        init();
    }

    /**
     * Creates a new drop down button with the specified title and icon
     *
     * @param text the button title
     * @param icon the button icon
     */
    public DropDownButton(String text, Icon icon) {
        getMainButton().setText(text);
        getMainButton().setIcon(icon);
        init();
    }

    @SuppressWarnings("serial")
    private void init() {

        getArrowButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                if (getPopupMenu().isVisible()) {
                    popup.setVisible(false);
                } else {

                    if (getMainButton().getModel().isArmed() && getMainButton().getModel().isPressed()) {
                        // Mouse is pressed on mainButton, do not show popup
                        // menu
                        return;
                    }

                    if (SyntheticaLookAndFeel.isToplevelPopupMenu(popup)) {
                        // this is a top-level popup menu, call updateUI
                        // in order to apply the current component
                        // orientation
                        popup.updateUI();
                    }

                    popup.addPopupMenuListener(DropDownButton.this);

                    boolean leftPosition = horizontalPopupMenuPosition == JToggleButton.LEFT;

                    // Align the popup menu with the left edge of the button
                    boolean alignLeft = !(getComponentOrientation().isLeftToRight() ^ leftPosition);
                    int x = alignLeft ? 0 : getWidth() - popup.getPreferredSize().width;
                    if (horizontalPopupMenuPosition == JToggleButton.CENTER) {
                        x = getWidth() / 2 - popup.getPreferredSize().width / 2;
                    }
                    int y = getHeight();
                    if (verticalPopupMenuPosition == JToggleButton.TOP) {
                        y -= getHeight() + popup.getPreferredSize().height;
                    }

                    int dx = SyntheticaLookAndFeel.getInt("DropDownButton.popup.xOffset", DropDownButton.this, 0);
                    int dy = SyntheticaLookAndFeel.getInt("DropDownButton.popup.yOffset", DropDownButton.this, 0);
                    popup.show(DropDownButton.this, x + (alignLeft ? dx : -dx), y + dy);
                }
            }
        });

        getArrowButton().putClientProperty( "doNotCancelPopup", HIDE_POPUP_KEY );
        addPropertyChangeListener(this);
        initDone = true;
    }

    public String getUIClassID() {
        return uiClassID;
    }

    public void updateUI() {
        setUI((ButtonUI) LookAndFeelAddons.getUI(this, DropDownButtonUI.class));
        if (initDone) {
            // Sync UI of popup menu
            SyntheticaAddonsUtilities.updateChildrenUI(getPopupMenu());
        }
    }

    public void addActionListener(ActionListener l) {
        getMainButton().addActionListener(l);
    }

    public void removeActionListener(ActionListener l) {
        getMainButton().removeActionListener(l);
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }
    
    public Dimension getPreferredSize() {
        if( isPreferredSizeSet() ) return super.getPreferredSize();
        Dimension d1 = getMainButton().getPreferredSize();
        Dimension d2 = getArrowButton().getPreferredSize();
        return new Dimension( d1.width+d2.width, Math.max(d1.height, d2.height) );
    }

    @SuppressWarnings("serial")
    public JButton getMainButton() {
        if (mainButton == null) {
            mainButton = new JButton() {

                private static final long serialVersionUID = 1983457115217812336L;

                public void updateUI() {
                    removeMouseListener( getMainButtonMouseListener() );
                    super.updateUI();
                    addMouseListener( getMainButtonMouseListener() );
                }
            };
            mainButton.putClientProperty("JButton.segmentPosition",  "first");
        }
        return mainButton;
    }

    @SuppressWarnings("serial")
    public JButton getArrowButton() {
        if (arrowButton == null) {
            arrowButton = new JButton() {

                private static final long serialVersionUID = -1258068774098394796L;

                public void updateUI() {
                    removeMouseListener( getArrowButtonMouseListener() );
                    super.updateUI();
                    addMouseListener( getArrowButtonMouseListener() );
                    if (arrowButton != null) {
                        updateArrowButton( arrowButton );
                    }
                }
            };
            setArrowIconSpace(SyntheticaLookAndFeel.getInt("DropDownButton.arrowIconGap", this, 4));
            installArrowIcon(arrowButton);
            arrowButton.putClientProperty("JButton.segmentPosition",  "last");
        }
        return arrowButton;
    }

    /**
     * Returns the popup menu
     *
     * @return The popup menu
     */
    public JPopupMenu getPopupMenu() {
        if (popup == null) {
            popup = createPopupMenu();
        }
        return popup;
    }

    /**
     * Creates the popup menu
     *
     * @return The popup menu
     */
    protected JPopupMenu createPopupMenu() {
        return new JPopupMenu();
    }

    private void updateArrowButton(JButton arrowButton) {
        installArrowIcon( arrowButton );
        Insets insets = SyntheticaLookAndFeel.getInsets("DropDownButton.margin", this, false);
        if (!getComponentOrientation().isLeftToRight()) {
            insets = new Insets(insets.top, insets.right, insets.bottom, insets.left);
        }
        arrowButton.setMargin(insets);
        arrowButton.setPreferredSize( new Dimension( getArrowIconWidth(), getMainButton().getPreferredSize().height ) );
        arrowButton.setMaximumSize( new Dimension( getArrowIconWidth(), getMainButton().getPreferredSize().height ) );
    }

    private void installArrowIcon(JButton arrowButton) {
        // Configure arrow button
        Icon icon = getArrowIcon();
        if (icon == null || icon instanceof UIResource) {
            // Icon not set or UIResource provided
            if (UIManager.getLookAndFeel() instanceof SyntheticaLookAndFeel) {
                // Get arrow icon from UIManager
                String arrowIconKey = "Synthetica.arrow.down";
                if (getParent() instanceof JToolBar && SyntheticaLookAndFeel.get("DropDownButton.toolBarArrowIcon", this) != null) {
                    arrowIconKey = "DropDownButton.toolBarArrowIcon";
                } else if (SyntheticaLookAndFeel.get("DropDownButton.arrowIcon", this) != null) {
                    arrowIconKey = "DropDownButton.arrowIcon";
                } else if (getUseSmallArrowIcon() && UIManager.getString("Synthetica.arrow.8x8.down") != null) {
                    // Small variant available
                    arrowIconKey = "Synthetica.arrow.8x8.down";
                }
                icon = SyntheticaLookAndFeel.loadIcon(arrowIconKey);
            } else {
                // Draw arrow icon manually
                icon = new SyntheticaBasicIconPainter(null, 9, 4) {

                    public void paint2D(SynthContext context, Graphics2D g2, float x, float y, float width, float height) {

                        if (DropDownButton.this.isEnabled()) {
                            g2.setPaint(Color.BLACK);
                        } else {
                            g2.setPaint(Color.GRAY);
                        }

                        float size2dx = 0, size2dy = 0, methodSizeHeight = height, methodSizeWidth = width;
                        float x0 = size2dx;
                        float y0 = size2dy;

                        GeneralPath arrow = new GeneralPath();
                        arrow.moveTo(x0, y0);
                        arrow.lineTo(x0 + methodSizeWidth / 2, y0 + methodSizeHeight);
                        arrow.lineTo(x0 + methodSizeWidth, y0);
                        g2.fill(arrow);
                    }
                };
            }
        }
        arrowButton.setIcon(icon);
        // Process rollover icon
        Icon rolloverIcon = getRolloverIcon();
        if (icon instanceof UIResource && (rolloverIcon == null || rolloverIcon instanceof UIResource) && UIManager.getLookAndFeel() instanceof SyntheticaLookAndFeel) {
            if (getParent() instanceof JToolBar) {
                if (SyntheticaLookAndFeel.get("DropDownButton.hover.toolBarArrowIcon", this) != null) {
                    arrowButton.setRolloverIcon(SyntheticaLookAndFeel.loadIcon("DropDownButton.hover.toolBarArrowIcon"));
                }
            } else if (SyntheticaLookAndFeel.get("DropDownButton.hover.arrowIcon", this) != null) {
                arrowButton.setRolloverIcon(SyntheticaLookAndFeel.loadIcon("DropDownButton.hover.arrowIcon"));
            }
        } else if (rolloverIcon == null || rolloverIcon instanceof UIResource) {
            arrowButton.setRolloverIcon(null);
        }
        // Process pressed icon
        Icon pressedIcon = getPressedIcon();
        if (icon instanceof UIResource && (pressedIcon == null || pressedIcon instanceof UIResource) && UIManager.getLookAndFeel() instanceof SyntheticaLookAndFeel) {
            if (getParent() instanceof JToolBar) {
                if (SyntheticaLookAndFeel.get("DropDownButton.pressed.toolBarArrowIcon", this) != null) {
                    arrowButton.setPressedIcon(SyntheticaLookAndFeel.loadIcon("DropDownButton.pressed.toolBarArrowIcon"));
                }
            } else if (SyntheticaLookAndFeel.get("DropDownButton.pressed.arrowIcon", this) != null) {
                arrowButton.setPressedIcon(SyntheticaLookAndFeel.loadIcon("DropDownButton.pressed.arrowIcon"));
            }
        } else if (pressedIcon == null || pressedIcon instanceof UIResource) {
            arrowButton.setPressedIcon(null);
        }
    }

    /**
     * Sets the preferred horizontal position of the popup menu relative to the
     * button.
     *
     * @param horizontalPopupMenuPosition One of JToggleButton.LEFT, JToggleButton.CENTER or JToggleButton.RIGHT. Default
     * is JToggleButton.LEFT
     * @see #getPreferredHorizontalPopupMenuPosition()
     * @see #setPreferredVerticalPopupMenuPosition(int)
     * @see #getPreferredVerticalPopupMenuPosition()
     */
    public void setPreferredHorizontalPopupMenuPosition(int horizontalPopupMenuPosition) {
        this.horizontalPopupMenuPosition = horizontalPopupMenuPosition;
    }

    /**
     * Returns the preferred horizontal position of the popup menu relative to
     * the button. Default is JToggleButton.LEFT.
     *
     * @return The preferred position of the popup menu
     * @see #setPreferredHorizontalPopupMenuPosition(int)
     * @see #setPreferredVerticalPopupMenuPosition(int)
     * @see #getPreferredVerticalPopupMenuPosition()
     */
    public int getPreferredHorizontalPopupMenuPosition() {
        return horizontalPopupMenuPosition;
    }

    /**
     * Sets the preferred vertical position of the popup menu relative to the
     * button.
     *
     * @param verticalPopupMenuPosition One of JToggleButton.TOP or JToggleButton.BOTTOM. Default is JToggleButton.BOTTOM
     * @see #getPreferredVerticalPopupMenuPosition()
     * @see #setPreferredHorizontalPopupMenuPosition(int)
     * @see #getPreferredHorizontalPopupMenuPosition()
     */
    public void setPreferredVerticalPopupMenuPosition(int verticalPopupMenuPosition) {
        this.verticalPopupMenuPosition = verticalPopupMenuPosition;
    }

    /**
     * Returns the preferred vertical position of the popup menu relative to the
     * button.
     *
     * @return The preferred position of the popup menu
     * @see #setPreferredVerticalPopupMenuPosition(int)
     * @see #setPreferredHorizontalPopupMenuPosition(int)
     * @see #getPreferredHorizontalPopupMenuPosition()
     */
    public int getPreferredVerticalPopupMenuPosition() {
        return verticalPopupMenuPosition;
    }

    @SuppressWarnings("serial")
    private MouseListener getMainButtonMouseListener() {
        if (mainButtonMouseListener == null) {
            mainButtonMouseListener = new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    getArrowButton().getModel().setRollover(true);
                }

                public void mouseExited(MouseEvent e) {
                    if (getPopupMenu().isVisible()) {
                        // Keep the rollover state while the popup menu is open
                        getMainButton().getModel().setRollover(true);
                        getArrowButton().getModel().setRollover( true);
                    } else {
                        getArrowButton().getModel().setArmed( false );
                        getArrowButton().getModel().setRollover( false );
                    }
                }

                public void mousePressed(MouseEvent e) {
                    getArrowButton().getModel().setArmed(true);
                    getArrowButton().getModel().setPressed( true);
                }

                public void mouseReleased(MouseEvent e) {
                    if (getPopupMenu().isVisible()) {
                        // Keep the arrow button pressed while the popup menu is open
                        return;
                    }
                    getArrowButton().getModel().setArmed(false);
                    getArrowButton().getModel().setPressed( false);
                }
            };
        }
        return mainButtonMouseListener;
    }

    @SuppressWarnings("serial")
    private MouseListener getArrowButtonMouseListener() {
        if (arrowButtonMouseListener == null) {
            arrowButtonMouseListener = new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    getMainButton().getModel().setRollover(true);
                }

                public void mouseExited(MouseEvent e) {
                    if (getPopupMenu().isVisible()) {
                        // Keep both buttons in rollover state while the popup menu is visible
                        getMainButton().getModel().setRollover(true);
                        getArrowButton().getModel().setRollover( true);
                    } else {
                        getMainButton().getModel().setRollover( false );
                    }
                }

                public void mousePressed(MouseEvent e) {
                    getMainButton().getModel().setRollover(true);
                }

                public void mouseReleased(MouseEvent e) {
                    // Nothing to do
                }
            };
        }
        return arrowButtonMouseListener;
    }

    /**
     * Sets whether the small or large arrow button icon is used (if available)
     *
     * @param useSmallArrowIcon true if the small arrow button icon is to be
     * used; otherwise, false
     */
    public void setUseSmallArrowIcon(boolean useSmallArrowIcon) {
        boolean oldValue = !this.useLargeArrowIcon;
        this.useLargeArrowIcon = !useSmallArrowIcon;
        firePropertyChange("useSmallArrowIcon", oldValue, useSmallArrowIcon);
    }

    /**
     * Returns whether or not the small or large arrow button icon is or should
     * be used (if available)
     *
     * @return <code>true</code> if the small arrow button icon is used;
     * otherwise <code>false</code>
     */
    public boolean getUseSmallArrowIcon() {
        return !useLargeArrowIcon;
    }

    
    /**
     * Sets the arrow icon on this button
     * 
     * @param icon 
     */
    public void setArrowIcon( Icon icon ) {
        Icon oldArrowIcon = arrowIcon;
        arrowIcon = icon;
        firePropertyChange("arrowIcon", oldArrowIcon, icon );
    }

    /**
     * Returns the arrow icon on this button
     * 
     * @return the arrow icon
     */
    public Icon getArrowIcon() {
        return arrowIcon;
    }

    /**
     * Returns the arrow icon width in pixels
     * 
     * @return Arrow icon width in pixels
     */
    public int getArrowIconWidth() {
        JButton arrowButton = getArrowButton();
        if( arrowButton.getIcon() == null ) return 0;
        return Math.max(14, arrowButton.getIcon().getIconWidth() + arrowButton.getMargin().left + arrowButton.getMargin().right + arrowIconSpace );
    }
    
    public void setArrowIconSpace( int arrowIconSpace ) {
        this.arrowIconSpace = arrowIconSpace;
    }

    /**
     * Returns the horizontal space (gap) in pixels between the renderered arrow icon and its border
     * 
     * @return Horizontal space between arrow icon and its border
     */
    public int getArrowIconSpace() {
        return arrowIconSpace;
    }
    
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        getMainButton().getModel().setRollover(true);
        getArrowButton().getModel().setRollover( true );
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        getMainButton().getModel().setRollover(false);
        getArrowButton().getModel().setRollover( false );
        ((JPopupMenu)e.getSource()).removePopupMenuListener(this);
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
    }

    @SuppressWarnings("serial")
    public void propertyChange(PropertyChangeEvent evt) {
        String prop = evt.getPropertyName();
        DropDownButton ddb = ((DropDownButton)evt.getSource());
        JButton mainButton = getMainButton();
        JButton arrowButton = getArrowButton();

        if (prop.equals("ancestor")) {

            if (ddb.getParent() instanceof JToolBar) {
                JToolBar tb = new JToolBar() {
                    
                    public boolean isOpaque() {
                        return false;
                    };
                };
                tb.setName("DropDownButton.toolBar");
                tb.setFloatable(false);
                tb.setBorder( new EmptyBorder(0,0,0,0) );
                tb.add(mainButton);
                tb.add(arrowButton);
                tb.putClientProperty("Synthetica.opaque", false);

                // Remove a previously added tool bar
                Component oldTb = SyntheticaLookAndFeel.findComponent(JToolBar.class, ddb);
                if (oldTb != null) {
                    ddb.remove(oldTb);
                }
                ddb.add(tb);
            } else {
                // Add components to DropDownButton
                ddb.setLayout( new BorderLayout() {

                    public Dimension maximumLayoutSize( Container target ) {
                        return preferredLayoutSize( target );
                    }
                } );
                ddb.add(mainButton);
                ddb.add(arrowButton, BorderLayout.LINE_END);
            }
            updateArrowButton( arrowButton );

        } else if (prop.equals("useSmallArrowIcon") || prop.equals("arrowIcon")) {
            updateArrowButton( arrowButton );

        } else if (prop.equals("componentOrientation")) {
            ComponentOrientation orientation = (ComponentOrientation) evt.getNewValue();
            getPopupMenu().applyComponentOrientation( orientation );
            mainButton.applyComponentOrientation( orientation );
            arrowButton.applyComponentOrientation( orientation );
            boolean flipHorizontal = !orientation.isLeftToRight();
            mainButton.putClientProperty("Synthetica.flipHorizontal", flipHorizontal);
            arrowButton.putClientProperty("Synthetica.flipHorizontal", flipHorizontal);
            updateArrowButton( arrowButton );

        } else if (prop.equals("Synthetica.style") || prop.equals("name")) {
            mainButton.setName("" + evt.getNewValue());
            arrowButton.setName("" + evt.getNewValue());

        } else if (prop.equals("JButton.segmentPosition")) {
            // Ignore
        } else {

            // Transfer certain properties to the containing JButtons
            Object newValue = evt.getNewValue();

            String setterName = new StringBuilder("set").append(prop.substring(0, 1).toUpperCase()).append(prop.substring(1)).toString();
            Class<?> clazz = Object.class;
            if (newValue instanceof String) clazz = String.class;
            else if (newValue instanceof Action) clazz = Action.class;
            else if (newValue instanceof ActionMap) clazz = ActionMap.class;
            else if (newValue instanceof Boolean) clazz = boolean.class;
            else if (newValue instanceof Integer) clazz = int.class;
            else if (newValue instanceof Float) clazz = float.class;
            else if (newValue instanceof Icon) clazz = Icon.class;
            else if (newValue instanceof Color) clazz = Color.class;
            else {
                // Do not process further
                return;
            }
            
            try {
                Method setter = JButton.class.getMethod(setterName, clazz);

                setter.invoke(mainButton, newValue);
                if (prop.equals("borderPainted") || prop.equals("contentAreaFilled") || prop.equals("focusable") || prop.equals("enabled")) {
                    setter.invoke(arrowButton, newValue);
                }
            } catch (NoSuchMethodException e) {
                // Ignore
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
