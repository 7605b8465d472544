/*
 * Operator over a list of arguments. Each instance registers itself with OpService as it is built,
 * and its signature comes from its label plus a variable list. For example, the label "max" gives
 * the signature "max x, y, ...".
 */
package eye.vodel.term;

import eye.prop.OpType;
import eye.vodel.Vodel;

import java.util.Stack;

public class SeqOp extends AbstractSeqOp { 
	public String leadingSep = "of";
	public String middleSep = ",";

	

	public SeqOp(String name, OpType returnType,
			OpType argType, String syn, String verticalLabel) {
		super(name, returnType, argType, syn, verticalLabel);
		OpService.register(this);
		setSignature(getLabel() + " x, y, ...");

	}

	@Override
	public void toPrettyHString(TermVodel vodel, final String prefix,
			final StringBuilder accum, final Stack<TermVodel> vars) {
		// Prints the label, then the children separated by commas, for example "max a, b".
		accum.append(getLabel() + " ");
		boolean first = true;
		for (Vodel child : vodel) {
			if (first) {
				first = false;
			} else {
				accum.append(", ");
			}
			child.toPrettyString(prefix, accum);
		}
	}

}
