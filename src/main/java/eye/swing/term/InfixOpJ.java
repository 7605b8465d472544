/*
 * Lays out an infix term in one row, placing one op button between each pair of children. For
 * a+b+c this gives a [+] b [+] c with two buttons. Only the first button becomes widget.op and
 * stays focusable; the later ones are made unfocusable, so keyboard focus reaches the operator
 * once.
 */
package eye.swing.term;

import eye.swing.term.widget.OpButton;
import eye.swing.term.widget.TermView;
import eye.vodel.term.InfixOp;
import eye.vodel.term.TermVodel;

public class InfixOpJ extends AbstractSeqOpJ {
    public void addHChildren(final TermView widget) {
        assert widget.vodel.op instanceof InfixOp;
        TermVodel vodel = widget.vodel;
        assert vodel.getChildCount() >= 2 : "child count should be at least two for " + ((vodel).toPrettyString())
                + " type " + vodel.getClass();
        OpButton lastOp = null;
        // Dead vodels are checked, for the parent and for each child, before anything is rendered.
        vodel.checkDead();
        boolean first = true;
        for (TermVodel child : vodel.iter()) {
            child.checkDead();
            if (first) {
                first = false;
            } else {
                OpButton b = new OpButton(vodel);
                if (lastOp == null) {
                    lastOp = b;
                    widget.op = b;
                } else {
                    b.setFocusable(false);
                    lastOp = b;
                }
                widget.add(b);
            }
            renderChild(child, widget);
        }
        widget.checkStructure();
    }
}
