// Stand-in for JIDE's commercial com.jidesoft.combobox.PopupPanel: the panel an ExComboBox pops up; it holds a
// selected object and tells its item listeners when the user picks another one.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JPanel;

public class PopupPanel extends JPanel implements ItemSelectable {
	private final List<ItemListener> itemListeners = new ArrayList<>();
	private Object selectedObject;
	private Component defaultFocusComponent;
	private String title;
	private boolean stretchToFit;

	public PopupPanel() {
		super(new BorderLayout());
	}

	public Object getSelectedObject() {
		return selectedObject;
	}

	/** Selects the object, telling the item listeners when it changes. */
	public void setSelectedObject(Object object) {
		Object old = selectedObject;
		if (Objects.equals(old, object))
			return;
		selectedObject = object;
		if (old != null)
			fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, old, ItemEvent.DESELECTED));
		fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, object, ItemEvent.SELECTED));
	}

	public Object[] getSelectedObjects() {
		return selectedObject == null ? null : new Object[] { selectedObject };
	}

	protected void fireItemStateChanged(ItemEvent e) {
		for (ItemListener l : new ArrayList<>(itemListeners))
			l.itemStateChanged(e);
	}

	public void addItemListener(ItemListener l) {
		itemListeners.add(l);
	}

	/** Adds the listener at the given place in the order of notification. */
	public void addItemListener(ItemListener l, int index) {
		itemListeners.add(Math.min(index, itemListeners.size()), l);
	}

	public void removeItemListener(ItemListener l) {
		itemListeners.remove(l);
	}

	public void removeAllListeners() {
		itemListeners.clear();
	}

	/** The size the content asks for, whatever preferred size was set on the panel. */
	public Dimension getActualPreferredSize() {
		return getLayout().preferredLayoutSize(this);
	}

	public Component getDefaultFocusComponent() {
		return defaultFocusComponent;
	}

	public void setDefaultFocusComponent(Component c) {
		defaultFocusComponent = c;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isStretchToFit() {
		return stretchToFit;
	}

	public void setStretchToFit(boolean stretchToFit) {
		this.stretchToFit = stretchToFit;
	}

	/** Whether a dialog showing the panel needs OK and Cancel buttons to take the selection. */
	public boolean needsButtons() {
		return true;
	}

	public boolean isResetButtonVisible() {
		return false;
	}

	public boolean isResizable() {
		return false;
	}

	public int getResizableCorners() {
		return 0;
	}
}
