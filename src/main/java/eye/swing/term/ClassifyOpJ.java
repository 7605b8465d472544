/*
 * Lays out a classify op horizontally: the operator with the op's separator, then the children
 * with commas between them, then a structure check. The first flag skips the comma before the
 * first child.
 */
package eye.swing.term;

import eye.swing.term.widget.TermView;
import eye.swing.widget.DecorativeLabel;
import eye.vodel.term.ClassifyOp;
import eye.vodel.term.TermVodel;

public class ClassifyOpJ extends AbstractSeqOpJ {

	@Override
	public void addHChildren(TermView widget) {
		TermVodel vodel = widget.vodel;
		ClassifyOp op = (ClassifyOp) vodel.op;
		addOperator(vodel, op.getSep(), widget);

		boolean first=true;
		for (TermVodel child : vodel.iter()) {
			if (first) {
				first = false;				
			} else {
				widget.add(new DecorativeLabel(","));
			}
			renderChild(child, widget);	
		}
		
		widget.checkStructure();


	}

}
