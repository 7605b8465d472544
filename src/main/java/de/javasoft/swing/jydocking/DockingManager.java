package de.javasoft.swing.jydocking;

import de.javasoft.plaf.synthetica.SyntheticaLookAndFeel;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The docking manager is a facade for manipulating the docking framework. It
 * takes care of all Docking Ports and Dockables.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class DockingManager implements IDockingConstants {

    private static final DockingManager INSTANCE = new DockingManager();
    private static final HashMap<String, IDockable> DOCKABLES_BY_ID = new HashMap<String, IDockable>();
    // Keys are held weakly, so an entry may disappear once its component is otherwise unreachable.
    private static final WeakHashMap<JComponent, IDockable> DOCKABLES_BY_COMPONENT = new WeakHashMap<JComponent, IDockable>();
    private static final DockingStrategyClassMapping DOCKING_STRATEGIES = new DockingStrategyClassMapping(
            DockingStrategy.class, new DockingStrategy());
    // One entry per root port that currently has a maximized dockable; keys are held weakly.
    private static final WeakHashMap<IDockingPort, MaximizedState> maximizedStatesByRootPort = new WeakHashMap<IDockingPort, MaximizedState>();
    // Set to true in init(), not here.
    private static boolean tabReorderEnabled;

    private IDockableFactory dockableFactory;
    private IMinimizationManager minimizeManager;
    private AutoPersist autoPersister = new AutoPersist();
    private float defaultSiblingSize;

    static {
        // Runs after the static fields above are set, in textual order. INSTANCE must already
        // exist because init() calls getInstance(); moving this block above INSTANCE would make
        // that call return null.
        DockingManager.init();
    }

    private DockingManager() {
    }

    private static DockingManager getInstance() {
        return INSTANCE;
    }

    /*
     * The init block
     */
    private static void init() {
        DragManager.prime();
        tabReorderEnabled = true;

        DockingManager.setMinimizeManager(MinimizationManager.class.getName());

        // start tracking active dockable
        ActiveDockableTracker.getInstance();

        // initialize default sibling size
        float defaultSiblingSize = 0.5f;
        // A value outside 0..1 is clamped by setDefaultSiblingSize. A non-numeric value makes
        // Float.parseFloat throw during class initialization.
        String dss = System.getProperty("docking.defaultSiblingSize");
        if (dss != null) {
            defaultSiblingSize = Float.parseFloat(dss);
        }
        DockingManager.setDefaultSiblingSize(defaultSiblingSize);

        // add shutdown service
        Runtime.getRuntime().addShutdownHook(getInstance().autoPersister);
    }

    /*
     * ============================================================================
     * Registration-related methods
     * ==================================
     * ==========================================
     */

    /**
     * Registers Dockables to the docking framework. If the given Component does
     * not implement IDockable, then it will be wrapped to implement IDockable.
     *
     * @param component
     *            the Dockable component
     */
    public static IDockable registerDockableComponent(JComponent component) {
        // Components that already implement IDockable are registered as themselves, without a
        // wrapper or generated ID.
        if (component instanceof IDockable) {
            return registerDockable((IDockable) component);
        } else {
            return DockingManager.registerDockableComponent(component, null);
        }
    }

    /**
     * Removes all root docking ports and dockbars from the frames, undocks all
     * dockables, removes all perspectives and unregisters all dockables.
     */
    public static void clear() {
        // Order matters. Root ports and dockbars leave the frames first, then each dockable is
        // undocked and the perspectives are dropped. Only then are the dockables unregistered,
        // which also strips their IDs from any perspectives still present.
        DockingManager.removeAll();
        for (String id : DockingManager.getDockableIDs()) {
            DockingManager.undock(DockingManager.getDockable(id));
        }
        IPerspectiveManager perspectiveManager = DockingManager.getPerspectiveManager();
        for (Perspective perspective : perspectiveManager.getPerspectives()) {
            perspectiveManager.removePerspective(perspective);
        }
        PerspectiveManager.setCurrentPerspectiveID(null, true);
        for (String id : DockingManager.getDockableIDs()) {
            DockingManager.unregisterDockable(DockingManager.getDockable(id));
        }
    }

    private static void removeAll() {
        // Frames that are not JFrames are skipped.
        for (Frame frame : JFrame.getFrames()) {
            if (frame instanceof JFrame) {
                JFrame jframe = (JFrame) frame;
                IDockingPort rootPort = DockingManager.getRootDockingPort(jframe);
                if (rootPort != null) {
                    // Assumes the root port's component still has a parent container.
                    rootPort.getComponent().getParent().remove(rootPort.getComponent());
                }
                // remove the containers of all dockbars
                List dockbars = new ArrayList();
                // findComponents fills an untyped list, hence the raw List and the cast. Each
                // dockbar sits in its own container, and that container is removed from its
                // parent.
                SyntheticaLookAndFeel.findComponents(Dockbar.class, jframe, dockbars);
                for (Dockbar dockbar : (List<Dockbar>) dockbars) {
                    dockbar.getParent().getParent().remove(dockbar.getParent());
                }
            }
        }
    }

    /**
     * Registers Dockables to the docking framework. If the given Component does
     * not implement IDockable, then it will be wrapped to implement IDockable.
     * Note, that the given tabText isn't used if the component has already a
     * registered IDockable.
     *
     * @param component
     *            the Dockable component
     * @param tabText
     *            the tabText for the newly wrapped component if any
     */
    public static IDockable registerDockableComponent(JComponent component, String tabText) {
        return DockingManager.registerDockableComponent(component, tabText, null);
    }

    // tabText is derived before the existing-dockable lookup, but an already registered dockable
    // keeps its own text and is simply registered again.
    private static IDockable registerDockableComponent(JComponent component, String tabText, String id) {
        if (tabText == null) {
            // With the public callers id is null here, so the text comes from the component's name
            // or falls back to "null".
            tabText = DockingManager.determineTabText(component, id);
        }
        IDockable dockable = DockingManager.getDockable(component);
        if (dockable == null) {
            // calculate the id
            id = id == null ? DockingManager.generatePersistentId(component, null) : id;

            // construct dockable
            dockable = new DockableComponentWrapper(component, id, tabText, true);

            if (tabText != null) {
                dockable.setTabText(tabText);
            }
        }

        // register newly created dockable
        return DockingManager.registerDockable(dockable);
    }

    private static String generatePersistentId(Object o, String id) {
        id = (id == null) ? o.getClass().getName() : id;
        StringBuffer sb = new StringBuffer(id);
        int counter = 1;
        while (DockingManager.hasRegisteredDockableId(id)) {
            // Appends to the previous candidate rather than to the base name, so suffixes
            // accumulate: if "Foo" and "Foo_1" are taken, the next candidate is "Foo_1_2", then
            // "Foo_1_2_3".
            sb.append("_").append(counter);
            id = sb.toString();
            ++counter;
        }
        return id;
    }

    /**
     * Unregisters the Dockable that wraps the given component.
     *
     * @param component
     *            the Component to unregister the Dockable for
     */
    public static void unregisterDockableComponent(JComponent component) {
        DockingManager.unregisterDockable(DockingManager.getDockable(component));
    }

    /**
     * Registers the given IDockable object to the docking framework.
     *
     * @param dockable
     *            the IDockable object to register
     * @return the registered IDockable object
     * @throws IllegalArgumentException
     *             if Dockable.getComponent() or Dockable.getDragSources()
     *             returns null, or if the dockable has no ID.
     * @see #unregisterDockable(IDockable)
     */
    public static IDockable registerDockable(final IDockable dockable) {
        // Validation comes first, so a rejected dockable leaves no map entry, client property or
        // listener behind.
        if (dockable.getComponent() == null || dockable.getDragSources() == null) {
            throw new IllegalArgumentException("Dockable is invalid.");
        }
        if (dockable.getID() == null) {
            throw new IllegalArgumentException("Dockable must have a non-null ID.");
        }
        DOCKABLES_BY_COMPONENT.put(dockable.getComponent(), dockable);
        dockable.getComponent().putClientProperty(DockingUtility.DOCKABLE_INDICATOR, true);
        // WHEN_IN_FOCUSED_WINDOW makes Escape work anywhere in the window holding the component,
        // not only when it has focus. The action does nothing unless a drag is in progress.
        dockable.getComponent().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "CancelDockingDragOperation");
        dockable.getComponent().getActionMap().put("CancelDockingDragOperation", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (DragManager.getCurrentDragOperation() != null) {
                    DragManager.cancelCurrentDragOperation();
                }
            }
        });
        DockingManager.updateDragListeners(dockable);
        dockable.addDockingListener(dockable);
        dockable.addDockingListener(PerspectiveManager.getDockingStateListener());
        dockable.addDockingListener(FloatPolicyManager.getInstance());
        // Put into the ID map last, replacing any entry with the same ID. The registered event
        // that follows reaches the three listeners just added, including the dockable itself.
        DOCKABLES_BY_ID.put(dockable.getID(), dockable);
        // event type 0: dockable registered
        DockingManager.dispatchEvent(new DockingEvent(dockable, 0));
        return dockable;
    }

    /**
     * Unregisters the given IDockable object from the docking framework, i.e.
     * all related mappings will be deleted. A dockable should be unregistered
     * if it's no longer needed.
     *
     * @param dockable
     *            the IDockable object to unregister
     * @see #registerDockable(IDockable)
     */
    public static void unregisterDockable(IDockable dockable) {
        // Requires a non-null dockable.
        DOCKABLES_BY_COMPONENT.remove(dockable.getComponent());
        DockingManager.removeDragListeners(dockable);
        dockable.removeDockingListener(dockable);
        dockable.removeDockingListener(PerspectiveManager.getDockingStateListener());
        dockable.removeDockingListener(FloatPolicyManager.getInstance());
        // Removes the ID from every perspective model, not only the current one.
        for (Perspective perspective : PerspectiveManager.getInstance().getPerspectives()) {
            perspective.getModel().remove(dockable.getID());
        }
        // The dockable's own listener, the perspective state listener and the float policy manager
        // were removed above. The unregistered event that follows therefore reaches only listeners
        // added elsewhere.
        DOCKABLES_BY_ID.remove(dockable.getID());
        // event type 1: dockable unregistered
        DockingManager.dispatchEvent(new DockingEvent(dockable, 1));
    }

    /**
     * Unregisters the given IDockable from the docking framework, i.e. all
     * related mappings will be deleted. A dockable should be unregistered if
     * it's no longer needed.
     *
     * @param id
     *            the ID of the IDockable to be unregistered
     * @see #registerDockable(IDockable)
     */
    public static void unregisterDockable(String id) {
        // Requires a registered ID.
        DockingManager.unregisterDockable(DockingManager.getDockable(id));
    }

    /**
     * Removes the perspective with the given perspectiveID
     *
     * @param perspectiveID
     *            the perspective ID of the perspective that shall be removed
     */
    public static void removePerspective(String perspectiveID) {
        IPerspectiveManager perspectiveManager = DockingManager.getPerspectiveManager();
        perspectiveManager.removePerspective(perspectiveManager.getPerspective(perspectiveID));
    }

    /**
     * Sets the docking manager's dockable factory
     *
     * @param dockableFactory
     *            the new IDockableFactory object
     */
    public static void setDockableFactory(IDockableFactory dockableFactory) {
        DockingManager.getInstance().dockableFactory = dockableFactory;
    }

    /**
     * Returns the dockable factory
     *
     * @return the IDockableFactory object
     */
    public static IDockableFactory getDockableFactory() {
        return DockingManager.getInstance().dockableFactory;
    }

    /**
     * Closes the given dockable, i.e. leaves the maximized state and undocks
     * it, or closes it in the minimize manager if it is minimized.
     *
     * @param dockable
     *            the dockable to close
     */
    public static void close(IDockable dockable) {
        DockingManager.close(dockable, DockingManager.getPerspective(dockable));
    }

    // A maximized dockable is restored first, so it is back in its original port before the docked
    // and minimized checks. A docked dockable is undocked, a minimized one is closed by the
    // minimize manager, and anything else is left unchanged.
    static void close(IDockable dockable, Perspective perspective) {
        if (DockingManager.isMaximized(dockable)) {
            DockingManager.toggleMaximized(dockable, perspective);
        }
        if (DockingManager.isDocked(dockable)) {
            DockingManager.undock(dockable);
        } else if (DockingManager.isMinimized(dockable, perspective)) {
            DockingManager.getMinimizeManager().close(dockable);
        }
    }

    /*
     * ============================================================================
     * Docking methods
     * =====================================
     * ===========================================
     */

    /**
     * Convenient method to dock a component into the center region of the
     * given docking port. If there is no docking strategy for the given target
     * port, then the docking operation will be aborted.
     *
     * Note, that if the given component is <b>not</b> a registered Dockable,
     * then it will be registered and wrapped to implement IDockable.
     *
     * @param component
     *            the component to be docked
     * @param port
     *            the IDockingPort to dock to
     * @return true if the operation was successful and false otherwise
     * @see #registerDockableComponent(JComponent)
     */
    public static boolean dockComponent(JComponent component, IDockingPort port) {
        return DockingManager.dockComponent(component, port, "CENTER");
    }

    /**
     * Convenient method to dock a component. The given region is used as
     * docking region. If there is no docking strategy for the given target
     * port, then the docking operation will be aborted.
     *
     * Note, that if the given component is <b>not</b> a registered Dockable,
     * then it will be registered and wrapped to implement IDockable.
     *
     * @param component
     *            the component to be docked
     * @param port
     *            the IDockingPort to dock to
     * @param region
     *            the docking region
     * @return true if the operation was successful and false otherwise
     */
    public static boolean dockComponent(JComponent component, IDockingPort port, String region) {
        // Registration happens before the strategy check, so the component stays registered even
        // when no strategy is found and false is returned.
        IDockable dockable = DockingManager.resolveDockableComponent(component);
        IDockingStrategy strategy = DockingManager.getDockingStrategy(port);
        if (strategy != null) {
            return strategy.dock(dockable, port, DockingManager.getPerspectiveManager().getCurrentPerspective(),
                    region);
        }
        return false;
    }

    /**
     * Convenient method to dock a component into the DockingPort of the target
     * component.
     *
     * Note, that components which are <b>not</b> registered Dockables will be
     * registered and wrapped to implement IDockable.
     *
     * @param component
     *            the component to be docked
     * @param targetComponent
     *            the target component
     * @return true if the operation was successful and false otherwise
     */
    public static boolean dockComponent(JComponent component, JComponent targetComponent) {
        // -1 means "not set" and becomes 0.5 in dockRelative; the null region becomes CENTER.
        return DockingManager.dockComponent(component, targetComponent, null, -1);
    }

    /**
     * Convenient method to dock a component into the DockingPort of the target
     * component. The region is used as docking region.
     *
     * Note, that components which are <b>not</b> registered Dockables will be
     * registered and wrapped to implement IDockable.
     *
     * @param component
     *            the component to be docked
     * @param targetComponent
     *            the target component
     * @param region
     *            the docking region
     * @return true if the operation was successful and false otherwise
     */
    public static boolean dockComponent(JComponent component, JComponent targetComponent, String region) {
        return DockingManager.dockComponent(component, targetComponent, region, .5f);
    }

    /**
     * Convenient method to dock a component into the DockingPort of the target
     * component. The region is used as docking region.
     *
     * Note, that components which are <b>not</b> registered Dockables will be
     * registered and wrapped to implement IDockable.
     *
     * @param component
     *            the component to be docked
     * @param targetComponent
     *            the target component
     * @param region
     *            the docking region
     * @param siblingSize
     *            the sibling size. If siblingSize is -1, then 0.5 is used.
     * @return true if the operation was successful and false otherwise
     */
    public static boolean dockComponent(JComponent component, JComponent targetComponent, String region,
            float siblingSize) {
        return DockingManager.dockComponent(component, targetComponent, DockingManager.getPerspectiveManager()
                .getCurrentPerspective(), region, siblingSize);
    }

    static boolean dockComponent(JComponent component, JComponent targetComponent, Perspective perspective,
            String region, float siblingSize) {
        // resolve the dockables
        IDockable dockable = DockingManager.resolveDockableComponent(component);
        IDockable targetDockable = DockingManager.resolveDockableComponent(targetComponent);
        return DockingManager.dock(dockable, targetDockable, perspective, region, siblingSize);
    }

    /**
     * Convenient method to undock a registered Dockable component. It just does
     * nothing if no Dockable is registered for the given component.
     *
     * @param component
     *            the component to undock
     * @return true if the operation was successful and false otherwise
     */
    public static boolean undockComponent(JComponent component) {
        // An unregistered component yields no dockable, and undock then returns false.
        return DockingManager.undock(DockingManager.getDockable(component));
    }

    private static IDockable resolveDockableComponent(JComponent component) {
        // resolve the dockables
        IDockable dockable = DockingManager.getDockable(component);
        if (dockable == null) {
            // register newly created dockable
            dockable = DockingManager.registerDockableComponent(component);
        }
        return dockable;
    }

    /**
     * Docks the given IDockable to the given IDockingPort using the docking
     * strategy of the given IDockingPort. The region is used as docking region.
     * If there is no docking strategy for the given target port, then the
     * docking operation will be aborted.
     *
     * @param dockable
     *            the dockable to be docked
     * @param port
     *            the IDockingPort to dock to
     * @param region
     *            the docking region
     * @return true if the operation was successful and false otherwise
     * @see DockingManager#getDockingPort(Component)
     */
    public static boolean dock(IDockable dockable, IDockingPort port, String region) {
        return DockingManager.dock(dockable, port, DockingManager.getPerspectiveManager().getCurrentPerspective(),
                region);
    }

    static boolean dock(IDockable dockable, IDockingPort port, Perspective perspective, String region) {
        // Looks up the maximized dockable under the root port the dockable currently belongs to,
        // not under the target port, and restores it before docking.
        IDockable maximizedDockable = DockingManager.getMaximizedDockable(DockingManager.getRootDockingPort(dockable
                .getComponent()));
        if (maximizedDockable != null) {
            DockingManager.toggleMaximized(maximizedDockable, perspective);
        }
        IDockingStrategy strategy = DockingManager.getDockingStrategy(port);
        if (strategy != null) {
            return strategy.dock(dockable, port, perspective, region);
        }
        return false;
    }

    /**
     * Docks the first given IDockable into the docking port of the second
     * given IDockable. The region is used as docking region. If the region is
     * not valid, then the docking operation will be aborted.
     *
     * @param dockable
     *            the dockable to be docked
     * @param targetDockable
     *            the target IDockable
     * @param region
     *            the docking region
     * @return true if the operation was successful and false otherwise
     * @see DockingManager#getDockingPort(Component)
     */
    public static boolean dock(IDockable dockable, IDockable targetDockable, String region) {
        return DockingManager.dock(dockable, targetDockable, region, .5f);
    }

    /**
     * Docks the first given IDockable into the docking port of the second
     * given IDockable. The region is used as docking region. If the region is
     * not valid, then the docking operation will be aborted.
     *
     * @param dockable
     *            the dockable to be docked
     * @param targetDockable
     *            the target IDockable
     * @param region
     *            the docking region
     * @param siblingSize
     *            the sibling size. If siblingSize is -1, then 0.5 is used.
     * @return true if the operation was successful and false otherwise
     * @see DockingManager#getDockingPort(Component)
     */
    public static boolean dock(IDockable dockable, IDockable targetDockable, String region, float siblingSize) {
        return DockingManager.dock(dockable, targetDockable, DockingManager.getPerspectiveManager()
                .getCurrentPerspective(), region, siblingSize);
    }

    static boolean dock(IDockable dockable, IDockable targetDockable, Perspective perspective, String region,
            float siblingSize) {
        return DockingManager.dockRelative(dockable, targetDockable, perspective, region, siblingSize);
    }

    // Takes the target first and the dockable second; the forwarding call swaps them into
    // dockRelative's usual order. The -1 applies the 0.5 default sibling size.
    static boolean dockRelative(IDockable targetDockable, IDockable dockable, Perspective perspective, String region) {
        return DockingManager.dockRelative(dockable, targetDockable, perspective, region, -1);
    }

    // Returns false without changing anything when either dockable is null or a non-null region is
    // not one of the five names. A null region means CENTER.
    static boolean dockRelative(IDockable dockable, IDockable targetDockable, Perspective perspective, String region,
            float siblingSize) {
        // check given parameters
        if (targetDockable == null || dockable == null
                || (region != null && !DockingManager.isValidDockingRegion(region))) {
            return false;
        }

        // Apply the sibling size. If it is not set, i.e. -1, then apply 0.5
        siblingSize = siblingSize == -1 ? .5f : siblingSize;
        region = region == null ? "CENTER" : region;
        // The sibling size is stored on the target only for the four edge regions, never for
        // CENTER, and is passed through RegionChecker first.
        if (siblingSize != -1 && !"CENTER".equals(region)
                && DockingManager.isValidDockingRegion(region)) {
            targetDockable.setSiblingSize(region,
                    RegionChecker.validateSiblingSize(siblingSize));
        }

        // dock dockable into the target dockable's parent docking port
        IDockingPort parentPort = targetDockable.getDockingPort();
        // The dockable goes into the port that holds the target, with the region relative to that
        // port. A target that is not docked gives false.
        if (parentPort != null) {
            return DockingManager.dock(dockable, parentPort, perspective, region);
        }
        return false;
    }

    /**
     * Undocks the dockable that is associated with the given dockable ID using
     * the docking strategy of its docking port.
     *
     * @param id
     *            the ID of the IDockable that should be undocked.
     * @return true if the operation was successful and false otherwise
     */
    public static boolean undock(final String id) {
        return DockingManager.undock(DockingManager.getDockable(id));
    }

    /**
     * Undocks the given dockable using the docking strategy of its docking
     * port.
     *
     * @param dockable
     *            the dockable to undock
     * @return true if the operation was successful and false otherwise
     */
    public static boolean undock(IDockable dockable) {
        if (dockable == null) {
            return false;
        }
        // Uses the strategy of the dockable's current port. It falls back to the strategy
        // registered for DockingStrategy.class when the dockable has no port or the port has none.
        IDockingStrategy strategy = DockingManager.findDockingStrategy(dockable);
        if (strategy != null) {
            return strategy.undock(dockable);
        }
        return false;
    }

    /**
     * Sets the minimized state of the given dockable in its perspective
     *
     * @param dockable
     *            the dockable instance to set the minimized state
     * @param minimized
     *            the minimized state of the dockable
     */
    public static void setMinimized(IDockable dockable, boolean minimized) {
        DockingManager.setMinimized(dockable, DockingManager.getPerspective(dockable), minimized);
    }

    static void setMinimized(IDockable dockable, Perspective perspective, boolean minimized) {
        DockingManager.setMinimized(dockable, perspective, minimized, -1);
    }

    /**
     * Sets the minimized state of the given dockable in its perspective
     *
     * @param dockable
     *            the dockable instance to set the minimized state
     * @param minimized
     *            the minimized state of the dockable
     * @param index
     *            optional index (for calling for example Dockbar.add(Component
     *            comp, int index)).
     */
    public static void setMinimized(IDockable dockable, boolean minimized, int index) {
        DockingManager.setMinimized(dockable, DockingManager.getPerspective(dockable), minimized, index);
    }

    static void setMinimized(IDockable dockable, Perspective perspective, boolean minimized, int index) {
        JComponent c = dockable == null ? null : dockable.getComponent();
        // The window holding the component is passed on as the focus component. With no component,
        // null leads to the active window further down.
        DockingManager.setMinimized(dockable, perspective, minimized, c == null ? null
                : SwingUtilities.getWindowAncestor(c), index);
    }

    static void setMinimized(IDockable dockable, Perspective perspective, boolean minimized,
            Component focusedComponent, int index) {
        Window owner = SwingUtilities.getWindowAncestor(dockable.getComponent());
        // The focus owner is read before any state change, since restoring or docking may move
        // focus. It is handed to the activation request at the end.
        Component activeComponent = owner == null ? null : owner.getFocusOwner();
        // A maximized dockable in the same root port is restored first; otherwise a floating
        // dockable is docked back. Only then does the minimize manager take over.
        if (DockingManager.getMaximizedDockable(DockingManager.getRootDockingPort(dockable.getComponent())) != null) {
            DockingManager.setMaximized(DockingManager.getMaximizedDockable(DockingManager
                    .getRootDockingPort(dockable.getComponent())), perspective, false);
        } else if (DockingManager.isFloating(dockable)) {
            DockingManager.setFloating(dockable, perspective, false, null);
        }

        focusedComponent = focusedComponent == null ? DockingUtility.getActiveWindow() : focusedComponent;
        DockingManager.getMinimizeManager().setMinimized(dockable, perspective, minimized, focusedComponent, index);

        ActiveDockableTracker.requestDockableActivation(dockable.getComponent(), activeComponent, true);
    }

    /**
     * Sets the maximized state of the given dockable (i.e. maximize or restore)
     *
     * @param dockable
     *            the dockable to maximize
     * @param maximized
     *            the maximized state of the given dockable
     */
    public static void setMaximized(IDockable dockable, boolean maximized) {
        DockingManager.setMaximized(dockable, DockingManager.getPerspective(dockable), maximized);
    }

    static void setMaximized(IDockable dockable, Perspective perspective, boolean maximized) {
        Window owner = SwingUtilities.getWindowAncestor(dockable.getComponent());
        Component activeComponent = owner == null ? null : owner.getFocusOwner();
        // The restoration layout is captured only for a plainly docked dockable. It must be taken
        // before toggleMaximized, which releases the dockable from its port.
        DockingState ds = perspective.getDockingState(dockable, false);
        if (!ds.isMaximized() && !DockingManager.isFloating(dockable) && !DockingManager.isMinimized(dockable)) {
            perspective.updateRestorationLayoutNode(DockingManager.getRootDockingPort(dockable.getComponent()));
        }
        // This toggles regardless of what maximized says; the argument only sets the stored flag
        // afterwards, so callers pass the state the toggle produces.
        DockingManager.toggleMaximized(dockable, perspective);
        SwingUtilities.getRootPane(dockable.getComponent()).repaint();
        ds.setMaximized(maximized);
        if (maximized) {
            ActiveDockableTracker.requestDockableActivation(dockable.getComponent(), activeComponent, true);
        }
    }

    static void toggleMaximized(IDockable dockable, Perspective perspective) {
        IDockingPort rootPort = DockingManager.getRootDockingPort(dockable.getComponent());
        // A floating dockable's current root is the floating window's port, so the root from its
        // stored docking path is used instead.
        if (DockingManager.isFloating(dockable)) {
            rootPort = DockingManager.getDockingState(dockable, perspective).getPath().getRootDockingPort();
        }
        IDockable maximizedDockable = DockingManager.getMaximizedDockable(rootPort);
        // When nothing is maximized yet, a minimized or floating dockable is first brought back so
        // that it can be taken from a port.
        if (maximizedDockable == null) {
            if (DockingManager.isMinimized(dockable, perspective)) {
                DockingManager.setMinimized(dockable, perspective, false);
            } else if (DockingManager.isFloating(dockable)) {
                DockingManager.setFloating(dockable, perspective, false, null);
            }
        }
        // maximizedDockable was read before the steps above. If another dockable is maximized,
        // that one is restored and this one is maximized in its place; if it is this dockable, it
        // is restored.
        if (maximizedDockable != null) {
            if (maximizedDockable != dockable) {
                DockingManager.setMaximized(maximizedDockable, perspective, false);
                DockingManager.setMaximized(dockable, perspective, true);
            } else {
                DockingManager.restore(dockable);
            }
        } else {
            // on maximized remove dockable from current dockingport
            IDockingPort originalPort = dockable.getDockingPort();
            // The original port is recorded before release so that returnFromMaximization can hand
            // the layout back to it. It is null when the dockable had no port, and the root port
            // then comes from the docking path.
            MaximizedState mstate = new MaximizedState(dockable, originalPort);
            if (originalPort != null) {
                originalPort.releaseForMaximization(dockable);
            } else {
                rootPort = DockingManager.getDockingState(dockable, perspective).getPath().getRootDockingPort();
            }
            rootPort.installMaximizedDockable(dockable);
            // There is one maximized state per root port; a later put for the same port replaces
            // the earlier state.
            maximizedStatesByRootPort.put(rootPort, mstate);
        }
    }

    /**
     * Convenient method to set the floating state of the given dockable
     *
     * @param dockable
     *            the dockable to set the floating state
     * @param floating
     *            the floating state of the given dockable
     */
    public static void setFloating(IDockable dockable, boolean floating) {
        DockingManager.setFloating(dockable, floating, null);
    }

    /**
     * Convenient method to set the floating state of the given dockable
     *
     * @param dockable
     *            the dockable to set the floating state
     * @param floating
     *            the floating state of the given dockable
     * @param bounds
     *            optional bounds of the new floating window
     */
    public static void setFloating(IDockable dockable, boolean floating, Rectangle bounds) {
        DockingManager.setFloating(dockable, DockingManager.getPerspective(dockable), floating, bounds);
    }

    static void setFloating(IDockable dockable, Perspective perspective, boolean floating, Rectangle bounds) {
        if (floating) {
            JComponent c = dockable.getComponent();
            // getLocationOnScreen needs a showing component, so bounds are taken from the screen
            // only then. Otherwise null bounds lead to computed bounds in floatDockable.
            if (c.isShowing() && bounds == null) {
                Point p = c.getLocationOnScreen();
                bounds = new Rectangle(p.x, p.y, c.getWidth(), c.getHeight());
            }
            // Maximized or minimized state is left first, so the dockable sits in a normal layout
            // before it is floated.
            if (DockingManager.isMaximized(dockable)) {
                DockingManager.setMaximized(dockable, perspective, false);
            } else if (DockingManager.isMinimized(dockable, perspective)) {
                DockingManager.setMinimized(dockable, perspective, false);
            }
            RootWindow rootWindow = RootWindow.getRootWindow(c);
            // When the component has no root window, the first tracked root window owns the
            // floating window; that list must then not be empty.
            Component owner = rootWindow != null ? rootWindow.getRootComponent() : ((RootWindow) DockingPortTracker
                    .getDockingRootWindows().get(0)).getRootComponent();
            if (bounds == null) {
                DockingManager.floatDockable(dockable, owner, perspective);
            } else {
                DockingManager.floatDockable(dockable, owner, perspective, bounds);
            }
        } else {
            // restore previous UIState
            DockingPath path = DockingManager.getDockingState(dockable, perspective).getPath();
            // The path is read before undocking. A maximized dockable under the path's root is
            // restored and its flag cleared, so the path can be restored into the normal layout.
            IDockable maximizedDockable = path == null ? null : DockingManager.getMaximizedDockable(path
                    .getRootDockingPort());
            if (maximizedDockable != null) {
                DockingManager.toggleMaximized(maximizedDockable, perspective);
                perspective.getDockingState(maximizedDockable, false).setMaximized(false);
            }
            // The focus owner is read from the floating window before undock moves the component
            // out of it.
            Component focusOwner = SwingUtilities.getWindowAncestor(dockable.getComponent()).getFocusOwner();
            DockingManager.undock(dockable);
            if (path != null) {
                path.restore(dockable, perspective);
            }
            ActiveDockableTracker.requestDockableActivation(dockable.getComponent(), focusOwner, true);
            // Fired only after the restore and the activation request, so listeners see the final
            // position.
            dockable.getComponent().firePropertyChange("floating", true, false);
        }
    }

    static void addToFloatingGroup(IDockable dockable, String groupId) {
        FloatingGroup fg = DockingManager.getFloatingGroup(groupId);
        if (dockable == null || fg == null) {
            return;
        }
        // If the dockable is already a member, nothing changes. Otherwise it leaves its old group,
        // which is destroyed if that empties it, and then joins this one.
        if (fg.hasDockable(dockable.getID())) {
            return;
        }
        DockingManager.removeFromFloatingGroup(dockable);
        fg.addDockable(dockable.getID());
        DockingManager.setCurrentFloatingGroupID(dockable, fg.getID());
    }

    static void removeFromFloatingGroup(IDockable dockable) {
        FloatingGroup fg = DockingManager.getFloatingGroup(dockable);
        if (dockable != null) {
            if (fg != null) {
                fg.removeDockable(dockable.getID());
            }
            DockingManager.setCurrentFloatingGroupID(dockable, null);
        }
        // An emptied group is removed from the perspective model and destroyed.
        if (fg != null && fg.getDockableCount() == 0) {
            DockingManager.getPerspective(dockable).getModel().removeFloatingGroup(fg.getID());
            fg.destroy();
        }
    }

    static Window floatDockable(IDockable dockable, Component parent, Perspective perspective) {
        FloatingGroup fg = DockingManager.getFloatingGroup(dockable);
        // Bounds precedence is the group's stored bounds, then the component's own bounds if
        // valid, then 200 by 200. Only the last two are centered.
        Rectangle b = fg == null ? null : fg.getBounds();
        if (b == null) {
            if (dockable.getComponent().isValid()) {
                b = dockable.getComponent().getBounds();
            } else {
                b = new Rectangle(0, 0, 200, 200);
            }
            // When the parent is itself a floating window, centering is done over that window's
            // owner instead.
            boolean isWin = parent instanceof FloatingDialog || parent instanceof FloatingFrame;
            Window ownerWin = null;
            if (isWin) {
                ownerWin = ((Window) parent).getOwner();
            }
            Rectangle ownerBounds = ownerWin != null && ownerWin.getBounds() != null ? ownerWin.getBounds() : RootWindow
                    .getRootWindow(parent).getRootComponent().getBounds();
            // Centering uses integer halves. An owner at (100, 50) sized 800 by 600 and b of 200
            // by 200 give x = 100 + 400 - 100 = 400 and y = 50 + 300 - 100 = 250.
            b.setLocation(ownerBounds.x + ownerBounds.width / 2 - b.width / 2, ownerBounds.y + ownerBounds.height / 2
                    - b.height / 2);
        }
        return DockingManager.floatDockable(dockable, parent, perspective, b);
    }

    static Window floatDockable(IDockable dockable, Component parent, Perspective perspective, Rectangle bounds) {
        // A null dockable or null bounds yields no window and a null result.
        if (dockable == null || bounds == null) {
            return null;
        }
        Window w = DockingManager.getDockingWindow(dockable, parent);
        if (bounds != null) {
            w.setBounds(SyntheticaLookAndFeel.validateWindowBounds(bounds));
        }
        DockingManager.undock(dockable);
        if (w instanceof FloatingDialog) {
            FloatingDialog fd = (FloatingDialog) w;
            fd.addDockable(dockable, perspective);
        }
        if (w instanceof FloatingFrame) {
            FloatingFrame ff = (FloatingFrame) w;
            ff.addDockable(dockable, perspective);
        }
        // Fired after the dockable is in the window but before the window is shown. "floating"
        // follows last, once the root window carries the perspective ID.
        dockable.getComponent().firePropertyChange("floatingWindowAncestor", false, true);
        if (!w.isVisible()) {
            w.setVisible(true);
        }
        RootWindow.getRootWindow(dockable.getComponent()).setPerspectiveID(perspective.getID());
        dockable.getComponent().firePropertyChange("floating", false, true);
        return w;
    }

    private static Window getDockingWindow(IDockable dockable, Component parent) {
        Perspective perspective = DockingManager.getPerspective(dockable);
        FloatingGroup fg = DockingManager.getFloatingGroup(dockable);

        // With no group, a new one is made from the group ID stored in the docking state, so a
        // saved ID is reused. An existing group is given up for a fresh one, except while the
        // perspective is loading. In that case the existing group and its window are reused, so
        // dockables share it.
        if (fg == null) {
            // create new group
            fg = new FloatingGroup(perspective.getModel().getDockingState(dockable, false).getFloatingGroupID());
        } else if (fg != null && !perspective.isLoading()) {
            // remove dockable
            fg.removeDockable(dockable.getID());
            fg = new FloatingGroup(null);
        }
        Window win = fg.getFloatingWindow();

        // no window, create a floating window
        if (win == null) {
            boolean asDialog = SyntheticaLookAndFeel.getBoolean("JYDocking.floatingWindow.isDialog", null, true);
            // A window is created only when the group has none, and the group is then added to the
            // perspective model.
            win = DockingManager.createFloatingWindow(parent, fg.getID(), asDialog);
            fg.setFloatingWindow(win);
            perspective.getModel().addFloatingGroup(fg);
        }
        return win;
    }

    private static Window createFloatingWindow(Component parent, String id, boolean isDialog) {
        // The parent is normalized to its root component. A floating window is replaced by its
        // owner, so floating windows are not owned by other floating windows, and an applet is
        // replaced by its window.
        parent = RootWindow.getRootWindow(parent).getRootComponent();
        if (parent instanceof FloatingDialog || parent instanceof FloatingFrame) {
            parent = ((Window) parent).getOwner() == null ? parent : ((Window) parent).getOwner();
        }
        if (parent instanceof Applet) {
        	parent = SwingUtilities.windowForComponent(parent);
        }
        if (parent instanceof Frame) {
            return isDialog ? new FloatingDialog((Frame) parent, id) : new FloatingFrame((Frame) parent, id);
        }
        // An AWT frame cannot be owned by a dialog, so a dialog parent gets either an owned
        // FloatingDialog or an unowned FloatingFrame. Any other parent yields null.
        if (parent instanceof Dialog) {
            return isDialog ? new FloatingDialog((Dialog) parent, id) : new FloatingFrame(id);
        }
        return null;
    }

    // Reads the current perspective, not the one of the dockable's root window. Returns null when
    // the dockable has no docking state there.
    public static FloatingGroup getFloatingGroup(IDockable dockable) {
        IPerspectiveManager manager = DockingManager.getPerspectiveManager();
        Perspective perspective = manager.getCurrentPerspective();
        DockingState state = perspective.getModel().getDockingState(dockable, false);
        return state == null ? null : DockingManager.getFloatingGroup(state.getFloatingGroupID());
    }

    static FloatingGroup getFloatingGroup(String id) {
        IPerspectiveManager manager = DockingManager.getPerspectiveManager();
        Perspective perspective = manager.getCurrentPerspective();
        return perspective.getModel().getFloatingGroup(id);
    }

    private static void setCurrentFloatingGroupID(IDockable dockable, String floatingGroupID) {
        IPerspectiveManager manager = DockingManager.getPerspectiveManager();
        Perspective perspective = manager.getCurrentPerspective();
        DockingState state = perspective.getModel().getDockingState(dockable, false);
        if (state != null) {
            state.setFloatingGroupID(floatingGroupID);
        }
    }

    /**
     * Restores the docked state of the given dockable
     *
     * @param dockable
     *            the dockable to be restored
     * @return true if the operation was successful and false otherwise
     */
    public static boolean restore(IDockable dockable) {
        return RestorationManager.getInstance().restore(dockable, DockingManager.getPerspective(dockable));
    }

    /*
     * ============================================================================
     * Access methods
     * =========================================
     * =======================================
     */

    /**
     * Returns true if the given Component has already a parent DockingPort,
     * otherwise false;
     *
     * @param component
     *            the Component to check if docked
     */
    public static boolean isComponentDocked(JComponent component) {
        return DockingManager.getDockingPort(component) != null;
    }

    /**
     * Returns true if the given dockable has already a parent DockingPort,
     * otherwise false;
     *
     * @param dockable
     *            the dockable to check if docked
     */
    public static boolean isDocked(IDockable dockable) {
        return DockingManager.getDockingPort(dockable) != null;
    }

    /**
     * Returns true if the given IDockable is already a child of the given
     * IDockingPort, otherwise false.
     *
     * @param port
     *            the IDockingPort to dock to
     * @param dockable
     *            the dockable to check if docked
     */
    public static boolean isDocked(IDockingPort port, IDockable dockable) {
        return port != null && dockable != null ? port.isParentDockingPort(dockable.getComponent()) : false;
    }

    /**
     * Returns whether the dockable is in maximized mode
     *
     * @param dockable
     *            the dockable
     */
    public static boolean isMaximized(IDockable dockable) {
        IDockable dockableMaximized = DockingManager.getMaximizedDockable(DockingManager.getRootDockingPort(dockable
                .getComponent()));
        return dockableMaximized != null && dockableMaximized.equals(dockable);
    }

    /**
     * Returns whether the dockable is in minimized state
     *
     * @param dockable
     *            the dockable to check
     * @return boolean whether the dockable is in minimized state
     */
    public static boolean isMinimized(IDockable dockable) {
        return DockingManager.isMinimized(dockable, DockingManager.getPerspective(dockable));
    }

    static boolean isMinimized(IDockable dockable, Perspective perspective) {
        // A dockable with no docking state counts as not minimized.
        DockingState ds = DockingManager.getDockingState(dockable, perspective);
        return ds == null ? false : ds.isMinimized();
    }

    /**
     * Returns whether the dockable is in floating state
     *
     * @param dockable
     *            the dockable to check
     * @return boolean whether the dockable is in floating state
     */
    public static boolean isFloating(IDockable dockable) {
        // Floating is decided only by the type of the root port.
        return DockingManager.getRootDockingPort(dockable.getComponent()) instanceof IFloatingDockingPort;
    }

    /**
     * Returns true if floating is enabled, otherwise false
     */
    public static boolean isFloatingEnabled() {
        return FloatPolicyManager.getInstance().isGlobalFloatingEnabled();
    }

    /**
     * Sets whether floating is enabled or not
     */
    public static void setFloatingEnabled(boolean floatingEnabled) {
        FloatPolicyManager.getInstance().setGlobalFloatingEnabled(floatingEnabled);
    }

    /**
     * Returns whether a user can reorder tabs (i.e. Dockable component) by
     * dragging i.e. grabbing and moving tabs. The default is true.
     *
     * @return true if a user can reorder tabs (i.e. Dockable component) by
     *         dragging tabs, otherwise false
     * @see #setTabReorderByDraggingEnabled(boolean)
     */
    public static boolean isTabReorderByDraggingEnabled() {
        return tabReorderEnabled;
    }

    /**
     * Enables or disables the ability of users to reorder tabs (i.e. Dockable
     * component) by dragging i.e. grabbing and moving tabs. The default is
     * enabled.
     *
     * @see #isTabReorderByDraggingEnabled()
     */
    public static void setTabReorderByDraggingEnabled(boolean enabled) {
        DockingManager.tabReorderEnabled = enabled;
    }

    /**
     * Returns the perspective manager, see IPerspectiveManager
     */
    public static IPerspectiveManager getPerspectiveManager() {
        return PerspectiveManager.getInstance();
    }

    // A component inside a root window uses that window's perspective; otherwise the current
    // perspective applies.
    private static Perspective getPerspective(IDockable dockable) {
        // the perspective id from our component
        RootWindow root = RootWindow.getRootWindow(dockable.getComponent());
        if (root != null) {
            return DockingManager.getPerspectiveManager().getPerspective(root.getPerspectiveID());
        }
        return DockingManager.getPerspectiveManager().getCurrentPerspective();
    }

    /**
     * Sets the docking strategy for the given key
     *
     * @param key
     *            the Key used to register the given strategy
     * @param strategy
     *            the dockingStrategy or null to remove the strategy for the
     *            given key
     */
    public static void setDockingStrategy(final Class<?> key, final IDockingStrategy strategy) {
        // A null strategy removes the mapping for key.
        if (strategy == null) {
            DOCKING_STRATEGIES.removeStrategyClassMapping(key);
        } else {
            DOCKING_STRATEGIES.addStrategyClassMapping(key, strategy.getClass(), strategy);
        }
    }

    /**
     * Returns the docking strategy associated with the class of the given
     * object.
     *
     * @param key
     *            the object whose class is used to look up the strategy
     * @return the docking strategy or null
     */
    public static IDockingStrategy getDockingStrategy(final Object key) {
        // Looks up by runtime class; a null key asks for the null class.
        return DockingManager.getDockingStrategy(key == null ? null : key.getClass());
    }

    /**
     * Returns the docking strategy associated with the given class.
     *
     * @param key
     *            the Key used to register the docking strategy
     * @return the docking strategy
     */
    public static IDockingStrategy getDockingStrategy(final Class<?> key) {
        return DOCKING_STRATEGIES.getStrategy(key);
    }

    private static IDockingStrategy findDockingStrategy(IDockable dockable) {
        IDockingPort parentPort = dockable.getDockingPort();
        IDockingStrategy strategy = parentPort == null ? null : parentPort.getDockingStrategy();
        if (strategy == null) {
            // Fallback to registered docking strategy
            strategy = DockingManager.getDockingStrategy(DockingStrategy.class);
        }
        return strategy;

    }

    /*
     * ============================================================================
     * Helper methods
     * ================================
     * ================================================
     */

    /**
     * Updates the drag listeners of the given dockable, i.e. this method
     * ensures that all drag sources of the given dockable has a DragManager
     * drag listener.
     *
     * @param dockable
     *            the dockable to update the drag listeners for
     */
    public static void updateDragListeners(IDockable dockable) {
        // An existing DragManager on any drag source is reused, so all sources share one instance.
        // A new one is made only when no source has one.
        DragManager newDl = DockingManager.getDragListener(dockable);
        // create a new dl, if dockable has no dl
        if (newDl == null) {
            newDl = new DragManager(dockable);
        }
        for (JComponent dragComponent : dockable.getDragSources()) {
            DockingManager.updateDragListeners(dragComponent, newDl);
        }
    }

    // Leaves newDl as the DragManager mouse and motion listener of the component. Only the first
    // DragManager found of each kind is checked and replaced, so at most one per component is
    // expected.
    private static void updateDragListeners(JComponent dragComponent, DragManager newDl) {
        // handle mouse motion listener
        MouseMotionListener currentMml = null;
        for (MouseMotionListener ml : dragComponent.getMouseMotionListeners()) {
            if (ml instanceof DragManager) {
                currentMml = ml;
                break;
            }
        }
        if (currentMml != newDl) {
            if (currentMml != null) {
                dragComponent.removeMouseMotionListener(currentMml);
            }
            dragComponent.addMouseMotionListener(newDl);
        }

        // handle mouse listener
        MouseListener currentMl = null;
        for (MouseListener ml : dragComponent.getMouseListeners()) {
            if (ml instanceof DragManager) {
                currentMl = ml;
                break;
            }
        }
        if (currentMl != newDl) {
            if (currentMl != null) {
                dragComponent.removeMouseListener(currentMl);
            }
            dragComponent.addMouseListener(newDl);
        }
    }

    /**
     * Removes all drag listeners of the given JComponent
     *
     * @param component
     *            the JComponent to remove the drag listeners for
     */
    public static void removeDragListeners(JComponent component) {
        // Removes only the first DragManager of each listener kind.
        for (MouseMotionListener ml : component.getMouseMotionListeners()) {
            if (ml instanceof DragManager) {
                component.removeMouseMotionListener(ml);
                break;
            }
        }
        for (MouseListener ml : component.getMouseListeners()) {
            if (ml instanceof DragManager) {
                component.removeMouseListener(ml);
                break;
            }
        }
    }

    // Only motion listeners are searched; updateDragListeners adds the same instance as both
    // kinds.
    private static DragManager getDragListener(JComponent component) {
        MouseMotionListener[] mml = component.getMouseMotionListeners();
        for (int i = 0; i < mml.length; i++) {
            if (mml[i] instanceof DragManager) {
                return (DragManager) mml[i];
            }
        }
        return null;
    }

    static IDockable getMaximizedDockable(IDockingPort port) {
        MaximizedState mstate = maximizedStatesByRootPort.get(port);
        return mstate == null ? null : mstate.getDockable();
    }

    static void returnFromMaximization(IDockingPort rootPort) {
        MaximizedState mstate = maximizedStatesByRootPort.get(rootPort);
        // No-op when nothing is maximized under rootPort or the dockable had no original port.
        if (mstate != null && mstate.getOriginalPort() != null) {
            mstate.getOriginalPort().returnFromMaximization();
        }
    }

    static void removeMaximizedState(IDockingPort rootPort) {
        maximizedStatesByRootPort.remove(rootPort);
    }

    static IMinimizationManager getMinimizeManager() {
        return DockingManager.getInstance().minimizeManager;
    }

    static DockingState getDockingState(IDockable dockable, Perspective perspective) {
        DockingState ds = perspective.getDockingState(dockable, false);
        return ds;
    }

    public static void setAutoPersist(boolean autoPersist) {
        DockingManager.getInstance().autoPersister.setEnabled(autoPersist);
    }

    /**
     * Convenient method to set the split proportion of the split pane
     * containing the dockable of the given component
     */
    public static void setDockableComponentSplitProportion(JComponent component, float splitProportion) {
        DockingManager.setSplitProportion(DockingManager.getDockable(component), splitProportion);
    }

    /**
     * Convenient method to set the split proportion of the split pane
     * containing the given dockable
     */
    public static void setSplitProportion(IDockable dockable, float splitProportion) {
        DockingUtility.setSplitProportion(dockable, splitProportion);
    }

    /**
     * Convenient method to set the split proportion of the split pane of the
     * given docking port
     */
    public static void setSplitProportion(IDockingPort dockingPort, float splitProportion) {
        DockingUtility.setSplitProportion(dockingPort, splitProportion);
    }

    /**
     * Sets the minimize manager used to minimize dockables into dockbars. The
     * default minimize manager is MinimizationManager
     *
     * @param minimizeManager
     *            the minimize manager to set
     */
    static void setMinimizeManager(IMinimizationManager minimizeManager) {
        DockingManager.getInstance().minimizeManager = minimizeManager;
    }

    static void setMinimizeManager(String className) {
        DockingManager.setMinimizeManager((IMinimizationManager) DockingUtility.getInstance(className));
    }

    /**
     * Removes all drag listeners of the given dockable
     *
     * @param dockable
     *            the dockable to remove the drag listeners for
     */
    public static void removeDragListeners(IDockable dockable) {
        for (Object object : dockable.getDragSources()) {
            if (object instanceof JComponent) {
                DockingManager.removeDragListeners((JComponent) object);
            }
        }
    }

    /**
     * Returns the default sibling size. The default value is 0.5 unless the
     * system property docking.defaultSiblingSize is set.
     *
     * @return the default sibling size
     */
    public static float getDefaultSiblingSize() {
        return DockingManager.getInstance().defaultSiblingSize;
    }

    /**
     * Sets the default sibling size, clamped to the range 0 to 1.
     *
     * @param defaultSiblingSize
     *            the default sibling size to set
     */
    public static void setDefaultSiblingSize(float defaultSiblingSize) {
        // Clamps to 0..1: 1.5 becomes 1, -0.2 becomes 0, and 0.3 stays.
        defaultSiblingSize = Math.min(Math.max(defaultSiblingSize, 0), 1.f);
        DockingManager.getInstance().defaultSiblingSize = defaultSiblingSize;
    }

    /**
     * Returns the root dockingPort of the given Component
     *
     * @param component
     *            the Component to find the root docking port
     */
    public static IDockingPort getRootDockingPort(Component component) {
        return DockingPortTracker.getRootDockingPort(component);
    }

    /**
     * Returns the parent IDockingPort of the given Component or null if the
     * given component has no parent IDockingPort.
     *
     * @param component
     *            the component to find the nearest docking port
     */
    public static IDockingPort getDockingPort(Component component) {
        return DockingUtility.getParentDockingPort(component);
    }

    /**
     * Returns the parent IDockingPort of the given dockable or null if the
     * given dockable has no parent IDockingPort.
     *
     * @param dockable
     *            the dockable to find the nearest docking port
     */
    public static IDockingPort getDockingPort(IDockable dockable) {
        return DockingUtility.getParentDockingPort(dockable);
    }

    /**
     * Returns the Dockable that is wrapping the given component.
     *
     * @param component
     *            the component to get the Dockable wrapper
     */
    public static IDockable getDockable(Component component) {
        return DOCKABLES_BY_COMPONENT.get(component);
    }

    /**
     * Returns the Dockable that is registered with the given ID.
     *
     * @param dockableID
     *            the ID of the Dockable
     */
    public static IDockable getDockable(String dockableID) {
        return DOCKABLES_BY_ID.get(dockableID);
    }

    public static Set<String> getDockableIDs() {
        // Returns a copy, so callers such as clear() can undock or unregister dockables while
        // iterating without a ConcurrentModificationException.
        return new HashSet<String>(DOCKABLES_BY_ID.keySet());
    }

    private static boolean hasRegisteredDockableId(String id) {
        return DOCKABLES_BY_ID.containsKey(id);
    }

    static void setDockbarManager(String className) {
        DockbarManager.setDockbarManager(className);
    }

    static DockbarManager getDockbarManager() {
        return DockbarManager.getCurrent();
    }

    static DragManager getDragListener(IDockable dockable) {
        // A null dockable or null drag sources gives null; otherwise the first DragManager found
        // on any source is returned.
        if (dockable == null || dockable.getDragSources() == null) {
            return null;
        }

        for (JComponent dc : dockable.getDragSources()) {
            DragManager dl = DockingManager.getDragListener(dc);
            if (dl != null) {
                return dl;
            }
        }

        return null;
    }

    /**
     * Stores the layout model (i.e. all perspectives) using the perspective
     * manager.
     *
     * @throws IOException
     */
    static boolean storeLayoutModel() throws IOException {
        IPerspectiveManager manager = DockingManager.getPerspectiveManager();
        if (manager == null) {
            return false;
        }
        return manager.storePerspectives(null, null);
    }

    static void dispatchEvent(DockingEvent evt) {
        DockingManager.dispatchEvent(evt, false, false);
    }

    static void dispatchEvent(DockingEvent evt, boolean sourcePort, boolean targetPort) {
        // The dockable's listeners hear the event first. The old port's and the new port's
        // listeners follow, each only when its flag is set and the port is not null.
        DockingManager.dispatchEvent(evt, evt.getDockable().getDockingListeners());
        if (sourcePort && evt.getOldDockingPort() != null) {
            DockingManager.dispatchEvent(evt, evt.getOldDockingPort().getDockingListeners());
        }
        if (targetPort && evt.getNewDockingPort() != null) {
            DockingManager.dispatchEvent(evt, evt.getNewDockingPort().getDockingListeners());
        }
    }

    static boolean isValidDockingRegion(String region) {
        // Exact, case-sensitive match; null is not valid.
        return "CENTER".equals(region) || "NORTH".equals(region)
                || "SOUTH".equals(region) || "EAST".equals(region)
                || "WEST".equals(region);
    }

    private static void dispatchEvent(DockingEvent evt, List<IDockingEventListener> listeners) {
        for (IDockingEventListener listener : listeners) {
            // Event codes run from 0 to 7; any other code is ignored.
            switch (evt.getEventType()) {
            case 0:
                listener.dockableRegistered(evt);
                break;
            case 1:
                listener.dockableUnregistered(evt);
                break;
            case 2:
                listener.dragStarted(evt);
                break;
            case 3:
                listener.dropStarted(evt);
                break;
            case 4:
                listener.dockingCompleted(evt);
                break;
            case 5:
                listener.dockingCanceled(evt);
                break;
            case 6:
                listener.undockingCompleted(evt);
                break;
            case 7:
                listener.undockingStarted(evt);
                break;
            }
        }
    }

    // Precedence is component name, then id, then the literal "null". Whitespace is trimmed, and a
    // blank result also becomes "null"; " Editor " gives "Editor".
    private static String determineTabText(JComponent jc, String id) {
        String text = null;
        if (text == null) {
            text = jc.getName();
        }
        if (text == null) {
            text = id;
        }
        if (text == null) {
            text = "null";
        }
        text = text.trim();
        if (text.length() == 0) {
            text = "null";
        }
        return text;
    }

    // Registered as a shutdown hook, so run() executes once, at JVM exit.
    private static class AutoPersist extends Thread {

        private boolean enabled;

        @Override
        public void run() {
            store();
        }

        private void store() {
            try {
                if (isEnabled()) {
                    DockingManager.storeLayoutModel();
                }
            } catch (IOException e) {
                // An IOException is rethrown unchecked and ends the hook thread.
                throw new RuntimeException(e);
            }
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        public void setEnabled(boolean b) {
            this.enabled = b;
        }

    }

    // Immutable record of which dockable is maximized and the port it came from. originalPort is
    // null when the dockable had none.
    private static class MaximizedState {

        private final IDockable dockable;
        private final IDockingPort originalPort;

        public MaximizedState(IDockable dockable, IDockingPort originalPort) {
            this.dockable = dockable;
            this.originalPort = originalPort;
        }

        public IDockable getDockable() {
            return this.dockable;
        }

        public IDockingPort getOriginalPort() {
            return this.originalPort;
        }

    }
}
