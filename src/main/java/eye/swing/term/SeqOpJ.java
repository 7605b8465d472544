/*
 * Renders a sequence term on one line. It passes the op's leading separator to addOperator, then
 * renders each child in order, then checks the finished widget's structure.
 */
package eye.swing.term;

import eye.swing.term.widget.TermView;
import eye.swing.widget.DecorativeLabel;
import eye.vodel.term.SeqOp;
import eye.vodel.term.TermVodel;

public class SeqOpJ extends AbstractSeqOpJ {

	@Override
	public void addHChildren(TermView widget) {
		TermVodel vodel = widget.vodel;
		SeqOp op = (SeqOp) vodel.op;
		addOperator(vodel, op.leadingSep, widget);
		// The flag places middleSep only between neighbours, so three children get two separators
		// and none trail.
		boolean first = true;
		for (TermVodel child : vodel.iter()) {
			if (first)
				first = false;
			else
				widget.add(new DecorativeLabel(op.middleSep));
			renderChild(child, widget);
		}
		widget.checkStructure();
	}
}
