/*
 * Lays out a compare op horizontally: the operator followed by " of ", then the children. Before
 * the second child it puts firstSep when one is set, and a comma before each later child.
 */
package eye.swing.term;

import eye.swing.term.widget.TermView;
import eye.swing.widget.DecorativeLabel;
import eye.vodel.term.CompareOp;
import eye.vodel.term.TermVodel;

public class CompareOpJ extends AbstractSeqOpJ {

	public void addHChildren(TermView widget) {
		TermVodel vodel = widget.vodel;
		
		 	 addOperator(vodel, " of ", widget);
		 
			CompareOp op = (CompareOp)vodel.op;

			for (int i=0; i< vodel.getChildCount();i++) {
				TermVodel child = vodel.getChild(i);
				if (i!=0) {
					// For example, children a, b and c with firstSep "and" give "a and b , c".
					if (op.firstSep!=null && i==1) {
						widget.add(new DecorativeLabel(op.firstSep));						
					} else {
						widget.add(new DecorativeLabel(","));						
					}				
				}
				renderChild(child, widget);	
			}		
		
	}

}
