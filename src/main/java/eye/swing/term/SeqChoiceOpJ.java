/*
 * Renders a choice sequence in one row as a "one of" marker followed by its children in braces,
 * separated by commas. For example, children a, b, c give: one of { a , b , c }. The braces go
 * through addLeftSep and addRightSep, so their style follows the nesting depth.
 */
package eye.swing.term;

import eye.swing.term.widget.TermView;
import eye.swing.widget.DecorativeLabel;
import eye.vodel.term.TermVodel;

public class SeqChoiceOpJ extends SeqOpJ {

	public SeqChoiceOpJ() {

	}

	@Override
	public void addHChildren(TermView widget) {
		TermVodel vodel = widget.vodel;
		addOperator(vodel, "one of", widget);
		addLeftSep("{", widget);

		boolean first = true;

		for (TermVodel child : vodel.iter()) {
			if (first) {
				first = false;
			} else {
				widget.add(new DecorativeLabel(","));
			}
			renderChild(child, widget);
		}
		addRightSep("}", widget);

		widget.checkStructure();
	}
}
