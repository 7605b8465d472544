/*
 * A sequence operator printed on one line as its label, "of", and the comma-separated children;
 * its vertical label is the name followed by " of ".
 */
package eye.vodel.term;

import eye.prop.OpType;
import eye.vodel.Vodel;

import java.util.Stack;

public class CompareOp extends AbstractSeqOp {

    public String firstSep;   // separator between first two objects

    public CompareOp(String name, OpType opType, OpType argType, String label) {
        super(name, opType, argType, label, name + " of ");
        OpService.register(this);
    }

    public void checkForVerticalLayout(TermVodel me) {
		// Once firstSep is set, the layout flag is left as it is, so the base name and count rules
		// no longer apply.
		if (firstSep == null) {
            super.checkForVerticalLayout(me);
        }
	}

	@Override
	public void toPrettyHString(TermVodel vodel, String indent, StringBuilder accum, Stack<TermVodel> vars) {
        accum.append(getLabel() + " of ");
        boolean first = true;
		for (Vodel child : vodel) {
			if (first) first = false;
			else accum.append(", ");
            child.toPrettyString(indent, accum);
		}
	}


}
