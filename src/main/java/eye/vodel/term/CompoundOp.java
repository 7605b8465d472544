/*
 * A fixed-arity operator base: adding an argument always throws a DataEntryException, a child fits
 * wherever this operator's own type accepts its type, and a term prints as the operator's name.
 */
package eye.vodel.term;

import eye.prop.OpType;
import eye.util.DataEntryException;

/**
 * a compound operation is the un-"folding" of a more complex operator
 */
public abstract class CompoundOp extends Operator  {
	
	public CompoundOp() {
	}

	public CompoundOp(String label, OpType type) {
		super(label, type);
	}
	
	@Override
	public TermVodel addArg(TermVodel parent, TermVodel child) {
		throw new DataEntryException("Cannot add extra arguments to "  + getLabel());
	}
	
	@Override
	public boolean matchesAnyAvailableChild(OpType childType, TermVodel child, TermVodel parent) {
		return opType.accepts(childType);
	}

    @Override
    public String toString(TermVodel termVodel) {
         return getName();
    }
}
