/*
 * A list vodel backed by a Swing combo box model. Setting the choices from a list or from varargs
 * also selects the first choice when there is one, and an empty set of choices leaves the value
 * unchanged.
 */
package eye.vodel.common;

import java.util.ArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

public class ComboBoxVodel<X> extends AbstractListVodel<X, ComboBoxModel<X>> {
    public static final String NONE = "not selected";

	@Override
	public ComboBoxModel<X> getSource() {
		return super.getSource();
	}

	public void setSource(ArrayList<X> values) {
		// The list's elements are passed to the model as an Object array.
		super.setSource(new DefaultComboBoxModel<>(values.toArray()));
		if (values.size() > 0)
			setValue(values.get(0), false);
	}

	public void setSource(X... options) {
		super.setSource(new DefaultComboBoxModel<X>(options));
		if (options.length > 0)
			setValue(options[0], false);
	}

	@Override
	public String toString() {
		// The model's text is appended, cut to 30 characters plus "..." when longer, followed by a
		// closing brace.
		String accum = super.toString();
		if (getSource() != null) {
			String vals = getSource().toString();
			if (vals.length() > 30)
				vals = vals.substring(0, 30) + "...";
			accum += vals + "}";
		}
		return accum;
	}

}
