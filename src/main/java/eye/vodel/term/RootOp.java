/*
 * Operator at the top of a term tree. It is always hidden, passes its own return type down to each
 * child, and prints its children one after another. For the filter, buy and sell roots, onBecome
 * converts a single first child to boolean and typeCheck requires that child to be boolean.
 */
package eye.vodel.term;

import eye.prop.OpType;

import java.util.Stack;

/** operator that represents root term. */
public class RootOp extends CompoundOp {

	public RootOp() {
		super();
	}

	public RootOp(String name, OpType type, String label) {
		super(name, type);
		setLabel(label);
	}

	
	@Override
	public boolean acceptsChild(final TermVodel child) {
		return true;
	}

	/**
	 * Every index gets the same type; for example, a boolean root expects boolean children at
	 * index 0, 1 and beyond.
	 */
	@Override
	public OpType getChildType(int index) {
		// children are expected to have the root's return type
		 return getReturnType();
	}

	@Override
	public boolean isHidden() {
		return true;
	}

	@Override
	public void toPrettyString(TermVodel vodel, final String prefix,
			final StringBuilder accum, final Stack<TermVodel> vars) {
		// Each child starts with the prefix, and the root adds no text of its own.
		for (TermVodel child : vodel.iter()) {
			accum.append(prefix);
			child.toPrettyString(prefix, accum, vars);
		}
	}

	@Override
	public String toString(TermVodel termVodel) {
		return "root for " + TermVodel.getLabel(termVodel.getName());
	}

	@Override
	public void typeCheck(TermVodel termVodel) {
		// The cast needs a RootTermVodel, and the filter, buy and sell branches need child 0 to
		// exist.
		RootTermVodel vodel = (RootTermVodel) termVodel;
		if (this == Ops.FILTER_ROOT) {
			TermVodel filter = vodel.getChild(0);
			filter.checkType(OpType.boolOp);
		} else if (this == Ops.BUY_ROOT || this == Ops.SELL_ROOT) {
			TermVodel buyWhen = vodel.getChild(0);
			buyWhen.checkType(OpType.boolOp); // first root arg must be bool
		}
	}

	@Override
	protected TermVodel onBecome(TermVodel vodel, Operator oldOp) {
		if ((this == Ops.FILTER_ROOT || this == Ops.BUY_ROOT || this == Ops.SELL_ROOT)
				&& vodel.getChildCount() == 1) {
			// buy, sell or filter
			TermVodel firstChild = vodel.getChild(0);
			// become may return a different vodel, so the tree is only changed when the child was
			// actually replaced.
			TermVodel newChild = firstChild.become(OpType.boolOp);
			if (newChild != firstChild) {
				vodel.replace(firstChild, newChild);
			}
		}
		return vodel;
	}
}
