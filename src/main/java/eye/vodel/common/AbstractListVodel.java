/*
 * A field vodel whose choices come from a Swing ListModel of a chosen subtype; an index into that
 * model can set the value.
 */
package eye.vodel.common;

import eye.vodel.FieldVodel;

import javax.swing.ListModel;

public abstract class AbstractListVodel<X, MyListModel extends ListModel<X>> extends FieldVodel<X> {
	private MyListModel source;
    protected boolean editable;

	public MyListModel getSource() {
		return source;
	}

	public boolean isEditable() {
		return editable;
	}

	@SuppressWarnings("unchecked")
	public void setSource(ListModel source) {
		this.source = (MyListModel) source;
	}

	/**
	 * @param i index of item in model
	 */
	public void setValue(int i) {
		// A source must already be set, and i must be a valid index in it.
		X value = source.getElementAt(i);
		setValue(value, false);
	}
}
