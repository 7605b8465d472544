package eye.vodel.term;

import eye.prop.OpType;

import java.util.Stack;

public class PlaceholderOp extends CompoundOp {
	@Override
	public boolean acceptsChild(final TermVodel child) {
		return true;
	}

	@Override
	public TermVodel addArg(TermVodel parent, TermVodel addAfter) {
		// Returns the parent unchanged, so adding an argument to a placeholder creates no new
		// vodel.
		return parent;
	}

	@Override
	public OpType getChildType(int index) {
		return OpType.wildcardOp;
	}


	@Override
	public void toPrettyString(TermVodel vodel, final String prefix,
			final StringBuilder accum, final Stack<TermVodel> vars) {
		// placeholders print nothing
	}

	@Override
	public String toString(TermVodel termVodel) {
		return "placeholder"; // unlikely to happen
	}

	@Override
	public void typeCheck(TermVodel termVodel) {
		// assume correct	
	}
}
