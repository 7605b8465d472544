/*
 * Abstract JIDE navigation list over a DefaultListModel. Each row gets a delete icon and an
 * alternating background, then goes to the subclass's customize hook. A click passes the selected
 * item to the subclass's remove. A popup-trigger press or release records the row under the mouse
 * as target before showing the shared popup menu, so menu actions can read getContextMenuTarget.
 */
package eye.swing.common;

import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.navigation.NavigationList;

import eye.swing.Styles;
import eye.swing.menu.EyePopupMenu;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;

public abstract  class EyeList<V> extends NavigationList  {
	/**
	 * Index 0, 2, 4… use evenRow and odd indexes use oddRow.
	 */
	public Color evenRow = Color.decode("#efefef");
	public Color oddRow = Color.decode("#D7D9E0");
	final public EyePopupMenu popup;

	/**
	 * Set just before the popup menu shows, and kept until the next popup trigger.
	 */
	public V target;
	public V getContextMenuTarget() {
		return target;
	}

	// Hook to allow refinement in subclasses
	protected abstract void customize(StyledListCellRenderer renderer, V item, int index);


	@SuppressWarnings("unchecked")
	@Override
	public DefaultListModel getModel() {
		// The cast holds while the DefaultListModel given to the constructor is still the list's
		// model.
		return (DefaultListModel) super.getModel();
	}

	@SuppressWarnings("unchecked")
	public ArrayList<V> getValueList() {
		// Copies the model's elements in order into a new list, so changes to the list do not
		// reach the model.
		ArrayList list = new ArrayList();
		for (int i = 0; i < getModel().getSize(); i++) {
			list.add(getModel().getElementAt(i));
		}
		return list;
	}

	public EyeList() {
		super(new DefaultListModel());
		StyledListCellRenderer renderer = new StyledListCellRenderer() {
			{
				setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
			}

			@Override
			protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// The icon and background are set before customize runs, so subclasses can
				// override either.
				setIcon(Styles.Images.deleteItem);
				if (index % 2 == 0) {
					setBackground(evenRow);
				} else {
					setBackground(oddRow);
				}
				customize(this, (V) value, index);
			}
		};
		setCellRenderer(renderer);

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// mouseClicked fires for any button and removes whatever item is currently
				// selected.
				V v = (V) getSelectedValue(); 
				if(v != null) {
					remove(v); 
				}
			}

		});
		popup = new EyePopupMenu();
		MouseListener popupListener = new PopupListener();
		addMouseListener(popupListener);
	}



	/** Remove an item from the list.
	 * */
	protected abstract void remove(V item) ;

	@Override
	public void repaint(Rectangle r) {
		// A NullPointerException during repaint is swallowed, because the model can change between
		// drawing and repainting.
		try {
			super.repaint(r);
		}
		catch (NullPointerException e) {
			// OK, something's changed in the underlying model since we drew 
		}
	}

	private class PopupListener extends MouseAdapter {
		@SuppressWarnings("unchecked")
		@Override
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		@SuppressWarnings("unchecked")
		private void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				// Uses the rollover row under the mouse rather than the selection.
				target = (V) getModel().get(getNavigationRolloverRow()); 
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}
}
