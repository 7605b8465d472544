/*
 * Renders a value term as one ValueTermButton, stored in widget.value.
 */
package eye.swing.term;

import eye.swing.term.widget.TermView;
import eye.swing.term.widget.ValueTermButton;
import eye.vodel.term.ValueTermVodel;

public class ValueOpJ extends OpRenderer {

	@Override
	public void addChildren(TermView widget) {
		ValueTermVodel vodel = (ValueTermVodel) widget.vodel;
		widget.value = new ValueTermButton(vodel);
		// Non-local values are always added as last; local ones only when they are their parent's
		// last child.
		boolean last = !vodel.isLocal() || vodel.isLastChild();
		widget.add(widget.value, last);
		widget.checkStructure();
	}
}
