package de.javasoft.swing.jydocking;

import de.javasoft.plaf.synthetica.SyntheticaLookAndFeel;
import de.javasoft.swing.IUIPropertySupport;
import de.javasoft.swing.WidgetUtils;
import de.javasoft.swing.plaf.UIValue;
import de.javasoft.synthetica.addons.SyntheticaAddonsUtilities;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * A class to represent a dockbar which is a visual placeholder for a dockable
 * panel that is not docked. You can think of it as a kind of taskbar for
 * dockable items.
 * 
 */
public class Dockbar extends JPanel implements IUIPropertySupport {

    private static final long serialVersionUID = -5801730631751358416L;

    /**
     * Key under which the UI delegate for this component is looked up.
     */
    public static final String uiClassID = "JYDockingDockbarUI";

    protected int placement;
    protected DockbarManager manager;
    protected ArrayList<DockbarLabel> dockbarLabels = new ArrayList<DockbarLabel>();

    public Dockbar(DockbarManager manager, int placement) {
        this.manager = manager;
        setPlacement(placement);
        // Removing the dockbar from its hierarchy unregisters its manager.
        addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorRemoved(AncestorEvent event) {
                DockbarManager.removeDockbarManager(Dockbar.this.manager);
            }

            public void ancestorMoved(AncestorEvent event) {
            }

            public void ancestorAdded(AncestorEvent event) {
            }
        });
    }

    /**
     * Returns the UI class ID of this {@link Dockbar}, that is
     * {@link #uiClassID}.
     * 
     * @return the UI class ID
     */
    public String getUIClassID() {
        return uiClassID;
    }

    /**
     * Returns the name of this object, or if no name is set the default name
     * "JYDocking.Dockbar".
     * 
     * @return a string containing the name of object.
     * @see #setName
     */
    public String getName() {
        String name = super.getName();
        return (name == null) ? "JYDocking.Dockbar" : name;
    }

    /**
     * Updates the UI of this Dockbar and all of its dockables.
     */
    public void updateUI() {
        super.updateUI();
        // JPanel's constructor calls updateUI before this class assigns manager, so it is still
        // null on that first call.
        if (manager == null) {
            return;
        }
        // Updates the components of every dockable the manager holds for this placement, not only
        // the labels inside this panel.
        for (IDockable dockable : manager.getDockables(placement)) {
            SyntheticaAddonsUtilities.updateChildrenUI(dockable.getComponent());
        }
    }

    /**
     * Docks the {@code dockable} in this Dockbar.
     * 
     * @param dockable
     *            the {@code IDockable} panel to dock
     */
    public void dock(IDockable dockable) {
        // Each docked item adds two children: the label and a gap strut named with the dockable
        // ID. undock depends on that name to find the strut again.
        DockbarLabel label = new DockbarLabel(dockable.getID(), getPlacement());
        add(label);
        add(createItemGap(dockable.getID()));
        dockbarLabels.add(label);
    }

    /**
     * Undocks the {@code dockable} from this Dockbar.
     * 
     * @param dockable
     *            the {@code IDockable} panel to undock
     */
    void undock(IDockable dockable) {
        // The dockable must be docked here. Otherwise the label is null.
        DockbarLabel label = getLabel(dockable);
        remove(label);
        dockbarLabels.remove(label);
        // Finds the gap strut by the ID it was named with in dock.
        remove(SyntheticaLookAndFeel.findComponent(dockable.getID(), this));
    }

    /**
     * Returns whether the {@code dockable} is contained in this Dockbar.
     * 
     * @param dockable
     *            the {@code IDockable} panel to check
     * @return whether the {@code dockable} is contained in this Dockbar
     */
    public boolean contains(IDockable dockable) {
        if (getLabel(dockable) != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the {@link DockbarLabel} for the {@code dockable}.
     * 
     * @param dockable
     *            the {@code IDockable} panel
     * @return the {@link DockbarLabel} associated with the {@code dockable}
     */
    public DockbarLabel getLabel(IDockable dockable) {
        for (DockbarLabel label : dockbarLabels) {
            // Matches by identity, not equals.
            if (label.getDockable() == dockable) {
                return label;
            }
        }
        return null;
    }

    private Component createItemGap(String name) {
        // The gap is unboxed below, so it must not be null.
        int gap = getDockbarItemGap();
        Component comp = placement == SwingConstants.BOTTOM ? Box
                .createHorizontalStrut(gap) : Box.createVerticalStrut(gap);
        comp.setName(name);
        return comp;
    }

    /**
     * @return the placement of this Dockbar, e.g. on the left, top, bottom or
     *         right side of a dock
     */
    public int getPlacement() {
        return placement;
    }

    private void setPlacement(int placement) {
        int old = this.placement;
        this.placement = placement;
        // TOP and BOTTOM lay items out in a row; every other placement stacks them in a column.
        int orientation = placement == SwingConstants.TOP || placement == SwingConstants.BOTTOM ? BoxLayout.LINE_AXIS
                : BoxLayout.PAGE_AXIS;
        setLayout(new BoxLayout(this, orientation));
        // Fired after the new layout is installed, so listeners see a consistent component.
        this.firePropertyChange("placement", old, placement);
    }

    /**
     * @see javax.swing.JComponent#getPreferredSize()
     */
    public Dimension getPreferredSize() {
        // An empty dockbar takes no space at all.
        if (dockbarLabels.size() == 0) {
            return new Dimension(0, 0);
        }
        return super.getPreferredSize();
    }

    /**
     * Makes the dockable active; a press also locks the slide panel. Without a manager this does
     * nothing.
     */
    void activate(String id, boolean pressed) {
        if (manager != null) {
            manager.setActiveDockable(id);
            if (pressed) {
                manager.lockSlidePanel();
            }
        }
    }

    /**
     * Returns the placement of the {@code Dockbar} as string.
     * 
     * @param placement
     *            the location where the {@code Dockbar} gets docked.
     * @return a string that describes the placement of this {@code Dockbar}.
     */
    public static String placementAsString(int placement) {
        // Only BOTTOM and RIGHT have their own names; TOP and any other value give "left".
        return placement == SwingConstants.BOTTOM ? "bottom"
                : placement == SwingConstants.RIGHT ? "right" : "left";
    }

    // -------------------------------------------------------------------------
    // Dockbar UI Delegate Methods
    // -------------------------------------------------------------------------
    private UIValue<Integer> dockbarItemGap;

    /**
     * Sets the new <code>dockbarItemGap</code> space used for the
     * <code>Dockbar</code>.
     * 
     * @param gap
     *            the Integer object representing the
     *            <code>dockbarItemGap</code>
     * @see #getDockbarItemGap
     */
    public void setDockbarItemGap(Integer gap) {
        // Sets the gap without firing a property change event.
        setDockbarItemGap(gap, false);
    }

    /**
     * Sets the new <code>dockbarItemGap</code>.
     * 
     * @param gap
     *            the Integer object representing the
     *            <code>dockbarItemGap</code>
     * @param fireEvent
     *            specifies whether a property change event shall be fired
     * @see #getDockbarItemGap
     */
    public void setDockbarItemGap(Integer gap, boolean fireEvent) {
        WidgetUtils.setUIProperty(this, "dockbarItemGap", dockbarItemGap,
                getDockbarItemGap(), gap, fireEvent, false, false);
    }

    /**
     * Returns whether <code>dockbarItemGap</code> is an UIResource, i.e. it is
     * synchronized with the dockbarItemGap determined via the UIManager, or
     * not.
     * 
     * @return value specifying whether <code>dockbarItemGap</code> is an
     *         UIResource or not
     */
    public boolean dockbarItemGapIsUIResource() {
        return getDockbarItemGapUIValue().isUIResource();
    }

    /**
     * Returns the <code>dockbarItemGap</code> used for the
     * <code>Dockbar</code>.
     * 
     * @return the dockbar item gap or null
     * @see #setDockbarItemGap
     */
    public Integer getDockbarItemGap() {
        return getDockbarItemGapUIValue().get();
    }

    private UIValue<Integer> getDockbarItemGapUIValue() {
        // Created on first use. The field has no initializer, so if this runs during the
        // superclass constructor, the value is not reset afterwards.
        if (dockbarItemGap == null) {
            dockbarItemGap = new UIValue<Integer>();
        }
        return dockbarItemGap;
    }

    /**
     * Support for reporting bound property changes for Object properties. This
     * method can be called when a bound property has changed and it will send
     * the appropriate PropertyChangeEvent to any registered
     * PropertyChangeListeners.
     * 
     * @param propertyName
     *            the property whose value has changed
     * @param oldValue
     *            the property's previous value
     * @param newValue
     *            the property's new value
     */
    @Override
    public void firePropertyChange(String propertyName, Object oldValue,
            Object newValue) {
        // Overridden to make the method public; Component declares it protected. This lets code
        // outside the class hierarchy fire events on this dockbar.
        super.firePropertyChange(propertyName, oldValue, newValue);
    }

}
