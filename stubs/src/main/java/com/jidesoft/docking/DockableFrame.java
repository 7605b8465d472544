// Stand-in for JIDE's commercial com.jidesoft.docking.DockableFrame: a panel with a key, titles, an icon, an
// optional title bar (title, extra button actions, hide button) and a content pane; DefaultDockingManager
// places it in a tab, a side bar or a floating window and reports its changes to the frame's listeners.
package com.jidesoft.docking;

import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class DockableFrame extends JPanel {
	private String key;
	private final String title;
	private String tabTitle;
	private Icon frameIcon;
	private Color tabBackground;
	private DockContext context = new DockContext();
	private Container contentPane;
	private Component defaultFocusComponent;
	private final List<DockableFrameListener> listeners = new ArrayList<>();
	private final List<AbstractAction> additionalButtonActions = new ArrayList<>();
	private final JPanel titleBar = new JPanel(new BorderLayout());
	private final JLabel titleLabel = new JLabel();
	private boolean active, autohideShowing, available = true, transientFrame;
	private boolean autohidable = true, dockable = true, floatable = true, hidable = true, sideDockAllowed = true;
	private boolean alwaysStayInGroup;
	private int dockedHeight;
	DefaultDockingManager manager;

	public DockableFrame(String key, Icon frameIcon) {
		super(new BorderLayout());
		this.key = key;
		// The title is always the key given to the constructor and never changes, whereas JIDE's
		// DockableFrame can be given another title through setTitle.
		this.title = key;
		setName(key);
		this.frameIcon = frameIcon;
		contentPane = new JPanel(new BorderLayout());
		titleLabel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		titleBar.setBackground(UIManager.getColor("activeCaption"));
		titleBar.add(titleLabel, BorderLayout.CENTER);
		add(titleBar, BorderLayout.NORTH);
		add(contentPane, BorderLayout.CENTER);
		titleLabel.setText(key);
		titleLabel.setIcon(frameIcon);
		updateTitleButtons();
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
		setName(key);
	}

	public String getTitle() {
		return title;
	}

	/** Without a tab title of its own (none or empty) the tab shows the frame's title. */
	public String getTabTitle() {
		return tabTitle == null || tabTitle.isEmpty() ? title : tabTitle;
	}

	public void setTabTitle(String tabTitle) {
		this.tabTitle = tabTitle;
		if (tabIndex() >= 0)
			((FrameContainer) getParent()).setTitleAt(tabIndex(), getTabTitle());
		titleLabel.setText(getTabTitle());
	}

	public Icon getFrameIcon() {
		return frameIcon;
	}

	public void setFrameIcon(Icon frameIcon) {
		if (this.frameIcon == frameIcon)
			return;
		this.frameIcon = frameIcon;
		if (tabIndex() >= 0)
			((FrameContainer) getParent()).setIconAt(tabIndex(), frameIcon);
		titleLabel.setIcon(frameIcon);
	}

	public void setTabBackground(Color tabBackground) {
		this.tabBackground = tabBackground;
		if (tabIndex() >= 0)
			((FrameContainer) getParent()).setBackgroundAt(tabIndex(), tabBackground);
	}

	public Color getTabBackground() {
		return tabBackground;
	}

	public DockContext getContext() {
		return context;
	}

	public void setContext(DockContext context) {
		this.context = context;
	}

	public void setInitIndex(int index) {
		context.setInitIndex(index);
	}

	public void setAutohideWidth(int width) {
		context.setAutohideWidth(width);
	}

	public Container getContentPane() {
		return contentPane;
	}

	public void setContentPane(Container c) {
		if (contentPane != null)
			remove(contentPane);
		contentPane = c;
		add(c, BorderLayout.CENTER);
		revalidate();
		repaint();
	}

	public Component getDefaultFocusComponent() {
		return defaultFocusComponent;
	}

	public void setDefaultFocusComponent(Component c) {
		defaultFocusComponent = c;
	}

	@Override
	public void requestFocus() {
		if (defaultFocusComponent != null)
			defaultFocusComponent.requestFocus();
		else
			super.requestFocus();
	}

	public void addAdditionalButtonActions(AbstractAction action) {
		additionalButtonActions.add(action);
		updateTitleButtons();
	}

	public void setShowTitleBar(boolean show) {
		titleBar.setVisible(show);
	}

	public boolean isActive() {
		return active;
	}

	void setActive(boolean active) {
		this.active = active;
		titleBar.setBackground(UIManager.getColor(active ? "activeCaption" : "inactiveCaption"));
		repaint();
	}

	public boolean isAutohide() {
		return context.getInitMode() == DockContext.STATE_AUTOHIDE;
	}

	public boolean isAutohideShowing() {
		return autohideShowing;
	}

	void setAutohideShowing(boolean showing) {
		autohideShowing = showing;
	}

	public boolean isAvailable() {
		return available;
	}

	/** An unavailable frame is taken out of the layout until it becomes available again. */
	public void setAvailable(boolean available) {
		if (this.available == available)
			return;
		this.available = available;
		if (manager != null)
			manager.availabilityChanged(this);
	}

	public boolean isTransient() {
		return transientFrame;
	}

	public void setTransient(boolean transientFrame) {
		this.transientFrame = transientFrame;
	}

	public boolean isAutohidable() {
		return autohidable;
	}

	public void setAutohidable(boolean autohidable) {
		this.autohidable = autohidable;
	}

	public boolean isDockable() {
		return dockable;
	}

	public void setDockable(boolean dockable) {
		this.dockable = dockable;
	}

	public boolean isFloatable() {
		return floatable;
	}

	public void setFloatable(boolean floatable) {
		this.floatable = floatable;
	}

	public boolean isHidable() {
		return hidable;
	}

	public void setHidable(boolean hidable) {
		this.hidable = hidable;
		updateTitleButtons();
	}

	/**
	 * This is always true here, since nothing sets it, whereas JIDE lets setSideDockAllowed turn
	 * it off.
	 */
	public boolean isSideDockAllowed() {
		return sideDockAllowed;
	}

	public boolean isAlwaysStayInGroup() {
		return alwaysStayInGroup;
	}

	/** A frame that stays in its group is never floated on its own. */
	public void setAlwaysStayInGroup(boolean stay) {
		alwaysStayInGroup = stay;
	}

	public void setDockedHeight(int height) {
		dockedHeight = height;
		revalidate();
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		if (dockedHeight > 0 && !isPreferredSizeSet())
			d.height = dockedHeight;
		return d;
	}

	public void addDockableFrameListener(DockableFrameListener l) {
		listeners.add(l);
	}

	public void removeDockableFrameListener(DockableFrameListener l) {
		listeners.remove(l);
	}

	void fire(DockableFrameEvent e) {
		for (DockableFrameListener l : new ArrayList<>(listeners))
			e.dispatch(l);
	}

	public void dispose() {
		if (manager != null)
			manager.removeFrame(key);
		listeners.clear();
		additionalButtonActions.clear();
		removeAll();
	}

	/** Index of this frame's tab in its frame container, -1 when it is not in one. */
	private int tabIndex() {
		return getParent() instanceof FrameContainer ? ((FrameContainer) getParent()).indexOfComponent(this) : -1;
	}

	private void updateTitleButtons() {
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
		buttons.setOpaque(false);
		for (AbstractAction a : additionalButtonActions)
			buttons.add(button(a));
		if (hidable)
			buttons.add(button(new AbstractAction("x") {
				public void actionPerformed(ActionEvent e) {
					if (manager != null)
						manager.hideFrame(key);
				}
			}));
		BorderLayout layout = (BorderLayout) titleBar.getLayout();
		Component old = layout.getLayoutComponent(BorderLayout.EAST);
		if (old != null)
			titleBar.remove(old);
		titleBar.add(buttons, BorderLayout.EAST);
		titleBar.revalidate();
	}

	private static JButton button(AbstractAction a) {
		JButton b = new JButton(a);
		if (a.getValue(Action.SMALL_ICON) != null)
			b.setText(null);
		b.setFocusable(false);
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		b.setMargin(new Insets(0, 2, 0, 2));
		return b;
	}
}
