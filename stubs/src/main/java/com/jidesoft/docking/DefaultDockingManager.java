// Stand-in for JIDE's commercial com.jidesoft.docking.DefaultDockingManager: lays out the dockable frames of a
// window in its content container: docked frames as tabs of frame containers stacked north / center (workspace) /
// south in a ContainerContainer (west and east in side stacks), auto-hidden frames as tabs of side bars that slide
// the frame out over the window (after the init delay, once the event that shows it is done), floating frames in
// dialogs. It shows, hides, activates, floats, docks and removes frames, reports every change to the listeners,
// resets to the layout the frames were added with and saves the current layout (each frame's context) to the user
// preferences. Frames are not dragged around.
package com.jidesoft.docking;

import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.SidePaneGroup;
import com.jidesoft.swing.SidePaneItem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class DefaultDockingManager implements DockingManager {
	private static final int NORTH = 0, CENTER = 1, SOUTH = 2, WEST = 3, EAST = 4; // ranks of the docking regions
	private static boolean exclusive;
	private static final List<DefaultDockingManager> managers = new ArrayList<>();

	private final RootPaneContainer rootPaneContainer;
	private final Container contentContainer;
	private final JPanel dockPanel = new JPanel(new BorderLayout());
	private final ContainerContainer main;
	private final JideSplitPane westStack = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
	private final JideSplitPane eastStack = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
	private final AutoHideContainer westBar = new AutoHideContainer(SwingConstants.WEST);
	private final AutoHideContainer eastBar = new AutoHideContainer(SwingConstants.EAST);
	private final List<DockableFrame> frames = new ArrayList<>();
	private final Set<DockableFrame> hidden = new HashSet<>();
	private final Map<DockableFrame, DockContext> defaults = new HashMap<>(); // contexts the frames came with
	private final Map<String, DockContext> preserved = new HashMap<>(); // contexts of frames removed with their state
	private final Map<DockableFrame, JDialog> floating = new LinkedHashMap<>();
	private final TreeMap<Long, FrameContainer> docked = new TreeMap<>(); // by region rank, then init index
	private final List<DockableFrameListener> listeners = new ArrayList<>();
	private final PropertyChangeListener focusTracker;
	private final WindowAdapter windowTracker;
	private final Timer rolloverTimer, slideTimer;
	private PopupMenuCustomizer popupMenuCustomizer;
	private DockableFrame active, autohideShowing, rolloverFrame, sliding;
	private boolean managerActive = true, adjusting, autohidable = true, showWorkspace = true, slidingFocus;
	private boolean hideNewlyAddedFrames, hideFloatingOnDeactivate, floatingFramesVisible = true;

	public DefaultDockingManager(RootPaneContainer rootPaneContainer, Container contentContainer) {
		this.rootPaneContainer = rootPaneContainer;
		this.contentContainer = contentContainer;
		main = createContainerContainer();
		JPanel center = new JPanel(new BorderLayout());
		center.add(main, BorderLayout.CENTER);
		center.add(westStack, BorderLayout.WEST);
		center.add(eastStack, BorderLayout.EAST);
		dockPanel.add(center, BorderLayout.CENTER);
		dockPanel.add(westBar, BorderLayout.WEST);
		dockPanel.add(eastBar, BorderLayout.EAST);
		contentContainer.setLayout(new BorderLayout());
		contentContainer.add(dockPanel, BorderLayout.CENTER);

		rolloverTimer = new Timer(0, e -> {
			if (rolloverFrame != null && rolloverFrame != autohideShowing)
				slideOut(rolloverFrame, false);
		});
		rolloverTimer.setRepeats(false);
		slideTimer = new Timer(0, e -> slideOut(sliding, slidingFocus));
		slideTimer.setRepeats(false);
		MouseAdapter barMouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				DockableFrame f = frameAt(e);
				if (e.isConsumed() || f == null)
					return;
				rolloverTimer.stop();
				if (f == autohideShowing)
					stopShowingAutohideFrameImmediately();
				else
					showFrame(f.getKey(), true);
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				DockableFrame f = frameAt(e);
				if (f != rolloverFrame) {
					rolloverFrame = f;
					rolloverTimer.stop();
					if (f != null && ((AutoHideContainer) e.getComponent()).isRollover())
						rolloverTimer.start();
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				rolloverFrame = null;
				rolloverTimer.stop();
			}
		};
		for (AutoHideContainer bar : new AutoHideContainer[] { westBar, eastBar }) {
			bar.addMouseListener(barMouse);
			bar.addMouseMotionListener(barMouse);
		}

		// a frame becomes active when the focus goes into it
		focusTracker = evt -> {
			if (evt.getNewValue() instanceof Component) {
				Component c = (Component) evt.getNewValue();
				DockableFrame f = c instanceof DockableFrame ? (DockableFrame) c
						: (DockableFrame) SwingUtilities.getAncestorOfClass(DockableFrame.class, c);
				if (f != null && frames.contains(f))
					activateFrame(f);
			}
		};
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("focusOwner", focusTracker);
		windowTracker = new WindowAdapter() {
			@Override
			public void windowLostFocus(WindowEvent e) {
				if (hideFloatingOnDeactivate && e.getOppositeWindow() == null)
					for (JDialog d : floating.values())
						d.setVisible(false);
			}

			@Override
			public void windowGainedFocus(WindowEvent e) {
				if (hideFloatingOnDeactivate && floatingFramesVisible)
					for (JDialog d : floating.values())
						d.setVisible(true);
			}
		};
		if (rootPaneContainer instanceof Window)
			((Window) rootPaneContainer).addWindowFocusListener(windowTracker);
		managers.add(this);
	}

	public static void setExclusive(boolean exclusive) {
		DefaultDockingManager.exclusive = exclusive;
	}

	public ContainerContainer createContainerContainer() {
		return new ContainerContainer(this);
	}

	public FrameContainer createFrameContainer() {
		FrameContainer fc = new FrameContainer(this);
		customizeFrameContainer(fc);
		return fc;
	}

	/** Hooks the manager to a new frame container: tab selection, context menu, double click to float or dock. */
	public void customizeFrameContainer(final FrameContainer fc) {
		fc.addChangeListener(e -> {
			DockableFrame selected = fc.getSelectedComponent() instanceof DockableFrame ? fc.getSelectedFrame() : null;
			DockableFrame previous = (DockableFrame) fc.getClientProperty(DockableFrame.class);
			if (previous == selected)
				return;
			fc.putClientProperty(DockableFrame.class, selected);
			if (previous != null && previous.getParent() == fc)
				fire(previous, DockableFrameEvent.DOCKABLE_FRAME_TABHIDDEN, selected);
			if (selected != null) {
				fire(selected, DockableFrameEvent.DOCKABLE_FRAME_TABSHOWN, previous);
				if (!adjusting)
					activateFrame(selected);
			}
		});
		fc.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				maybePopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				maybePopup(e);
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				int i = fc.indexAtLocation(e.getX(), e.getY());
				if (i >= 0 && e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e))
					toggleFloating(fc.getFrame(i));
			}

			private void maybePopup(MouseEvent e) {
				int i = fc.indexAtLocation(e.getX(), e.getY());
				if (e.isPopupTrigger() && i >= 0)
					showPopupMenu(fc.getFrame(i), fc, e.getX(), e.getY(), true);
			}
		});
	}

	public void setPopupMenuCustomizer(PopupMenuCustomizer customizer) {
		popupMenuCustomizer = customizer;
	}

	private void showPopupMenu(final DockableFrame f, Component invoker, int x, int y, boolean onTab) {
		JPopupMenu popup = new JPopupMenu();
		if (f.isHidable()) {
			JMenuItem hide = new JMenuItem("Hide");
			hide.addActionListener(e -> hideFrame(f.getKey()));
			popup.add(hide);
		}
		if (canFloat(f)) {
			JMenuItem item = new JMenuItem(floating.containsKey(f) ? "Dock" : "Float");
			item.addActionListener(e -> toggleFloating(f));
			popup.add(item);
		}
		if (popupMenuCustomizer != null)
			popupMenuCustomizer.customizePopupMenu(popup, this, f, onTab);
		if (popup.getComponentCount() > 0)
			popup.show(invoker, x, y);
	}

	public void addDockableFrameListener(DockableFrameListener l) {
		listeners.add(l);
	}

	private void fire(DockableFrame f, int id, DockableFrame opposite) {
		DockableFrameEvent e = new DockableFrameEvent(f, id, opposite);
		f.fire(e);
		for (DockableFrameListener l : new ArrayList<>(listeners))
			e.dispatch(l);
	}

	// ---------------------------------------------------------------- frames

	public void addFrame(DockableFrame frame) {
		frame.manager = this;
		DockContext kept = preserved.remove(frame.getKey());
		if (kept != null)
			frame.setContext(kept);
		defaults.put(frame, frame.getContext().copy());
		frames.add(frame);
		if (hideNewlyAddedFrames)
			hidden.add(frame);
		fire(frame, DockableFrameEvent.DOCKABLE_FRAME_ADDED, null);
		if (isVisible(frame)) {
			place(frame);
			// shown once on screen, after the code that adds it has finished, unless it is then an unselected tab
			// (shown when selected) or an auto-hidden frame (reports itself when it slides out: autohide showing)
			if (findItem(frame) == null)
				SwingUtilities.invokeLater(() -> {
					if (frame.isShowing())
						fire(frame, DockableFrameEvent.DOCKABLE_FRAME_SHOWN, null);
				});
		}
	}

	public void removeFrame(String key) {
		removeFrame(key, false);
	}

	/** Removes the frame; with preserveState its place is kept for when a frame of that key is added again. */
	public void removeFrame(String key, boolean preserveState) {
		DockableFrame f = getFrame(key);
		if (f == null)
			return;
		if (isVisible(f))
			unplace(f);
		if (active == f)
			deactivate();
		frames.remove(f);
		hidden.remove(f);
		defaults.remove(f);
		if (preserveState)
			preserved.put(key, f.getContext().copy());
		fire(f, DockableFrameEvent.DOCKABLE_FRAME_REMOVED, null);
		f.manager = null;
	}

	public void removeAllFrames() {
		for (DockableFrame f : new ArrayList<>(frames))
			removeFrame(f.getKey());
	}

	/** Forgets the places kept for frames that were removed. */
	public void removeExtraContexts() {
		preserved.clear();
	}

	public DockableFrame getFrame(String key) {
		for (DockableFrame f : frames)
			if (f.getKey().equals(key))
				return f;
		return null;
	}

	public List<String> getAllFrameNames() {
		List<String> keys = new ArrayList<>();
		for (DockableFrame f : frames)
			keys.add(f.getKey());
		return keys;
	}

	public Collection<String> getAllFrames() {
		return getAllFrameNames();
	}

	/** Keys of the frames in the layout: docked ones container by container, tab by tab, then the others. */
	public List<String> getAllVisibleFrameKeys() {
		List<String> keys = new ArrayList<>();
		for (FrameContainer fc : docked.values())
			for (int i = 0; i < fc.getTabCount(); i++)
				keys.add(fc.getFrame(i).getKey());
		for (DockableFrame f : frames)
			if (isVisible(f) && !keys.contains(f.getKey()))
				keys.add(f.getKey());
		return keys;
	}

	/** Key of the first docked frame (the first tab of the topmost container). */
	public String getFirstFrameKey() {
		for (FrameContainer fc : docked.values())
			if (fc.getTabCount() > 0)
				return fc.getFrame(0).getKey();
		return null;
	}

	public String getNextFrame(String key) {
		return neighbour(key, 1);
	}

	public String getPreviousFrame(String key) {
		return neighbour(key, -1);
	}

	private String neighbour(String key, int step) {
		List<String> keys = getAllVisibleFrameKeys();
		if (keys.isEmpty())
			return null;
		int i = keys.indexOf(key);
		return keys.get(i < 0 ? 0 : (i + step + keys.size()) % keys.size());
	}

	/** Before any frame is activated, the selected tab of the topmost container, where the focus lands first. */
	public String getActiveFrameKey() {
		if (active != null)
			return active.getKey();
		for (FrameContainer fc : docked.values())
			if (fc.getSelectedFrame() != null)
				return fc.getSelectedFrame().getKey();
		return null;
	}

	public String getAutohideShowingFrame() {
		return autohideShowing == null ? null : autohideShowing.getKey();
	}

	public void showFrame(String key) {
		showFrame(key, true);
	}

	/** Brings the frame into view (showing it if hidden), selects its tab or slides it out, and activates it. */
	public void showFrame(String key, boolean focus) {
		DockableFrame f = getFrame(key);
		if (f == null || !f.isAvailable())
			return;
		if (hidden.remove(f)) {
			place(f);
			fire(f, DockableFrameEvent.DOCKABLE_FRAME_SHOWN, null);
		}
		if (f.getParent() instanceof FrameContainer) {
			((FrameContainer) f.getParent()).setSelectedComponent(f);
			// as in JIDE, the frame has its size when it is shown: its container is laid out now, not later
			rootPaneContainer.getRootPane().validate();
		} else if (floating.containsKey(f)) {
			floating.get(f).toFront();
		} else if (findItem(f) != null && f != autohideShowing) {
			// it slides out after the init delay, as in JIDE: the rest of the click that shows it (a button's) comes first
			sliding = f;
			slidingFocus = focus;
			slideTimer.restart();
			return;
		}
		activateFrame(f);
		if (focus)
			f.requestFocus();
	}

	public void hideFrame(String key) {
		DockableFrame f = getFrame(key);
		if (f == null || hidden.contains(f))
			return;
		boolean wasVisible = isVisible(f);
		hidden.add(f);
		if (wasVisible) {
			unplace(f);
			if (active == f)
				deactivate();
			fire(f, DockableFrameEvent.DOCKABLE_FRAME_HIDDEN, null);
		}
	}

	public void setFrameAvailable(String key) {
		DockableFrame f = getFrame(key);
		if (f != null)
			f.setAvailable(true);
	}

	public void setFrameUnavailable(String key) {
		DockableFrame f = getFrame(key);
		if (f != null)
			f.setAvailable(false);
	}

	void availabilityChanged(DockableFrame f) {
		if (hidden.contains(f))
			return;
		if (f.isAvailable()) {
			place(f);
			fire(f, DockableFrameEvent.DOCKABLE_FRAME_SHOWN, null);
		} else {
			unplace(f);
			if (active == f)
				deactivate();
			fire(f, DockableFrameEvent.DOCKABLE_FRAME_HIDDEN, null);
		}
	}

	private boolean isVisible(DockableFrame f) {
		return f.isAvailable() && !hidden.contains(f);
	}

	private void activateFrame(DockableFrame f) {
		if (!managerActive || active == f)
			return;
		DockableFrame old = active;
		active = f;
		if (old != null) {
			old.setActive(false);
			fire(old, DockableFrameEvent.DOCKABLE_FRAME_DEACTIVATED, f);
		}
		f.setActive(true);
		fire(f, DockableFrameEvent.DOCKABLE_FRAME_ACTIVATED, old);
	}

	private void deactivate() {
		DockableFrame old = active;
		active = null;
		old.setActive(false);
		fire(old, DockableFrameEvent.DOCKABLE_FRAME_DEACTIVATED, null);
	}

	// ---------------------------------------------------------------- placing frames

	private void place(DockableFrame f) {
		DockContext ctx = f.getContext();
		if (ctx.getInitMode() == DockContext.STATE_FLOATING) {
			floatInDialog(f);
		} else if (ctx.getInitMode() == DockContext.STATE_AUTOHIDE && autohidable) {
			AutoHideContainer bar = ctx.getInitSide() == DockContext.DOCK_SIDE_EAST ? eastBar : westBar;
			SidePaneGroup group = new SidePaneGroup();
			group.add(new SidePaneItem(f.getTitle(), f.getFrameIcon(), f));
			bar.addGroup(group);
			bar.getGroups().sort(Comparator.comparingInt(g -> ((DockableFrame) g.get(0).getComponent()).getContext().getInitIndex()));
			bar.revalidate();
			bar.repaint();
		} else {
			adjusting = true;
			try {
				container(ctx).addTab(f);
			} finally {
				adjusting = false;
			}
		}
	}

	private void unplace(DockableFrame f) {
		if (autohideShowing == f)
			stopShowingAutohideFrameImmediately();
		if (f.getParent() instanceof FrameContainer) {
			FrameContainer fc = (FrameContainer) f.getParent();
			adjusting = true;
			try {
				fc.remove(f);
			} finally {
				adjusting = false;
			}
			if (fc.getTabCount() == 0) {
				((JideSplitPane) fc.getParent()).removePane(fc);
				docked.values().remove(fc);
			}
		}
		for (AutoHideContainer bar : new AutoHideContainer[] { westBar, eastBar }) {
			if (bar.getGroups().removeIf(g -> g.exists(f))) {
				bar.revalidate();
				bar.repaint();
			}
		}
		JDialog d = floating.remove(f);
		if (d != null) {
			d.getContentPane().remove(f);
			d.dispose();
		}
	}

	private static int rank(int side) {
		switch (side) {
		case DockContext.DOCK_SIDE_NORTH: return NORTH;
		case DockContext.DOCK_SIDE_SOUTH: return SOUTH;
		case DockContext.DOCK_SIDE_WEST: return WEST;
		case DockContext.DOCK_SIDE_EAST: return EAST;
		default: return CENTER;
		}
	}

	/** The frame container for the side and index of the context, made and put in its stack when missing. */
	private FrameContainer container(DockContext ctx) {
		int rank = rank(ctx.getInitSide());
		long k = ((long) rank << 32) + Math.max(0, ctx.getInitIndex());
		FrameContainer fc = docked.get(k);
		if (fc == null) {
			fc = createFrameContainer();
			docked.put(k, fc);
			JideSplitPane stack = rank == WEST ? westStack : rank == EAST ? eastStack : main;
			long first = rank >= WEST ? (long) rank << 32 : 0;
			stack.insertPane(fc, docked.subMap(first, k).size());
			if (rank == CENTER)
				fc.setVisible(showWorkspace);
			dockPanel.revalidate();
		}
		return fc;
	}

	private AutoHideContainer barOf(DockableFrame f) {
		return findItem(f) == null ? null : westBar.getGroups().stream().anyMatch(g -> g.exists(f)) ? westBar : eastBar;
	}

	private SidePaneItem findItem(DockableFrame f) {
		for (AutoHideContainer bar : new AutoHideContainer[] { westBar, eastBar })
			for (SidePaneGroup g : bar.getGroups())
				if (g.exists(f))
					return g.getSidePaneItem(f);
		return null;
	}

	private DockableFrame frameAt(MouseEvent e) {
		AutoHideContainer bar = (AutoHideContainer) e.getComponent();
		int i = bar.getSelectedItemIndex(e.getPoint());
		return i < 0 ? null : (DockableFrame) bar.getItemForIndex(i).getComponent();
	}

	private void slideOut(DockableFrame f, boolean focus) {
		if (f == null || !managerActive || findItem(f) == null)
			return;
		showAutohide(f);
		activateFrame(f);
		if (focus)
			f.requestFocus();
	}

	/** Slides an auto-hidden frame out over the window, next to its side bar. */
	private void showAutohide(DockableFrame f) {
		if (autohideShowing == f)
			return;
		stopShowingAutohideFrameImmediately();
		AutoHideContainer bar = barOf(f);
		JLayeredPane layers = rootPaneContainer.getLayeredPane();
		Rectangle b = SwingUtilities.convertRectangle(bar.getParent(), bar.getBounds(), layers);
		int w = f.getContext().getAutohideWidth();
		f.setBounds(bar == westBar ? b.x + b.width : b.x - w, b.y, w, b.height);
		layers.add(f, JLayeredPane.PALETTE_LAYER);
		f.validate();
		layers.repaint();
		autohideShowing = f;
		f.setAutohideShowing(true);
		findItem(f).setSelected(true);
		bar.repaint();
		fire(f, DockableFrameEvent.DOCKABLE_FRAME_AUTOHIDESHOWING, null);
	}

	public void stopShowingAutohideFrameImmediately() {
		DockableFrame f = autohideShowing;
		if (f == null)
			return;
		autohideShowing = null;
		Container layers = f.getParent();
		if (layers != null) {
			layers.remove(f);
			layers.repaint();
		}
		f.setAutohideShowing(false);
		SidePaneItem item = findItem(f);
		if (item != null) {
			item.setSelected(false);
			barOf(f).repaint();
		}
		if (active == f)
			deactivate();
		fire(f, DockableFrameEvent.DOCKABLE_FRAME_AUTOHIDDEN, null);
	}

	private boolean canFloat(DockableFrame f) {
		return f.isFloatable() && !f.isAlwaysStayInGroup();
	}

	private void toggleFloating(DockableFrame f) {
		boolean isFloating = floating.containsKey(f);
		if (!isFloating && !canFloat(f))
			return;
		unplace(f);
		DockContext home = defaults.get(f);
		f.getContext().setInitMode(isFloating ? home.getInitMode() : DockContext.STATE_FLOATING);
		place(f);
		fire(f, isFloating ? DockableFrameEvent.DOCKABLE_FRAME_DOCKED : DockableFrameEvent.DOCKABLE_FRAME_FLOATING, null);
		showFrame(f.getKey(), true);
	}

	private void floatInDialog(final DockableFrame f) {
		JDialog d = new JDialog(SwingUtilities.getWindowAncestor(dockPanel), f.getTitle());
		d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		d.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				toggleFloating(f); // closing a floating frame docks it back
			}
		});
		d.getContentPane().add(f);
		d.pack();
		d.setLocationRelativeTo(dockPanel);
		floating.put(f, d);
		d.setVisible(floatingFramesVisible);
	}

	// ---------------------------------------------------------------- layout

	/** Starts a new layout: the present places of the frames, and those of the frames added next, are the default. */
	public void beginLoadLayoutData() {
		for (DockableFrame f : frames)
			defaults.put(f, f.getContext().copy());
		preserved.clear();
	}

	/** Puts every frame back where it was added, showing the hidden ones. */
	public void resetToDefault() {
		stopShowingAutohideFrameImmediately();
		for (DockableFrame f : frames)
			if (isVisible(f))
				unplace(f);
		Set<DockableFrame> wereHidden = new HashSet<>(hidden);
		hidden.clear();
		for (DockableFrame f : frames) {
			f.setContext(defaults.get(f).copy());
			if (f.isAvailable()) {
				place(f);
				if (wereHidden.contains(f))
					fire(f, DockableFrameEvent.DOCKABLE_FRAME_SHOWN, null);
			}
		}
		dockPanel.revalidate();
		dockPanel.repaint();
	}

	/** Saves the place of every frame and the divider locations to the user preferences under the name. */
	public void saveLayoutDataAs(String name) {
		StringBuilder data = new StringBuilder();
		for (DockableFrame f : frames) {
			DockContext c = f.getContext();
			data.append(f.getKey()).append('\t').append(c.getInitMode()).append('\t').append(c.getInitSide()).append('\t')
					.append(c.getInitIndex()).append('\t').append(c.getAutohideWidth()).append('\t').append(hidden.contains(f))
					.append('\n');
		}
		data.append("#dividers");
		for (int location : main.getDividerLocations())
			data.append('\t').append(location);
		String key = name.length() <= Preferences.MAX_KEY_LENGTH ? name : Integer.toHexString(name.hashCode());
		Preferences.userNodeForPackage(DefaultDockingManager.class).node("layouts").put(key, data.toString());
	}

	/** No layout edits are recorded for undo, so there is nothing to discard. */
	public void discardAllUndoEdits() {
	}

	// ---------------------------------------------------------------- state and options

	/** An inactive manager activates no frame; with exclusive managers activating one deactivates the others. */
	public void setActive(boolean active) {
		managerActive = active;
		if (!active) {
			stopShowingAutohideFrameImmediately();
			if (this.active != null)
				deactivate();
		} else if (exclusive) {
			for (DefaultDockingManager m : new ArrayList<>(managers))
				if (m != this)
					m.setActive(false);
		}
	}

	public void setFloatingFramesVisible(boolean visible) {
		floatingFramesVisible = visible;
		for (JDialog d : floating.values())
			d.setVisible(visible);
	}

	public void setHideFloatingFramesWhenDeactivate(boolean hide) {
		hideFloatingOnDeactivate = hide;
	}

	public void setHideFloatingFramesOnSwitchOutOfApplication(boolean hide) {
		hideFloatingOnDeactivate = hide;
	}

	public void setHideNewlyAddedFrames(boolean hide) {
		hideNewlyAddedFrames = hide;
	}

	/** Without auto-hiding, frames meant for a side bar are docked on that side. */
	public void setAutohidable(boolean autohidable) {
		this.autohidable = autohidable;
	}

	/** The workspace is the center area; its frame containers show only while it is on. */
	public void setShowWorkspace(boolean show) {
		showWorkspace = show;
		for (Map.Entry<Long, FrameContainer> e : docked.entrySet())
			if (e.getKey() >> 32 == CENTER)
				e.getValue().setVisible(show);
	}

	public void setSidebarRollover(boolean rollover) {
		westBar.setRollover(rollover);
		eastBar.setRollover(rollover);
	}

	/** Delay before an auto-hidden frame, shown or under the mouse on its side bar tab, slides out. */
	public void setInitDelay(int delay) {
		rolloverTimer.setInitialDelay(delay);
		slideTimer.setInitialDelay(delay);
	}

	public void setContinuousLayout(boolean continuous) {
		main.setContinuousLayout(continuous);
	}

	// Options for dragging frames, animating side bars and splitting order: this stand-in does none of these.
	public void setCrossDraggingAllowed(boolean allowed) {
	}

	public void setPreserveStateOnDragging(boolean preserve) {
	}

	public void setNestedFloatingAllowed(boolean allowed) {
	}

	public void setRearrangable(boolean rearrangable) {
	}

	public void setSideDockAllowed(boolean allowed) {
	}

	public void setTabDockAllowed(boolean allowed) {
	}

	public void setUseGlassPaneEnabled(boolean enabled) {
	}

	public void setInitSplitPriority(int priority) {
	}

	public void setSteps(int steps) {
	}

	public void dispose() {
		stopShowingAutohideFrameImmediately();
		for (JDialog d : floating.values())
			d.dispose();
		floating.clear();
		rolloverTimer.stop();
		slideTimer.stop();
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("focusOwner", focusTracker);
		if (rootPaneContainer instanceof Window)
			((Window) rootPaneContainer).removeWindowFocusListener(windowTracker);
		contentContainer.remove(dockPanel);
		for (DockableFrame f : frames)
			f.manager = null;
		frames.clear();
		hidden.clear();
		docked.clear();
		listeners.clear();
		managers.remove(this);
	}
}
