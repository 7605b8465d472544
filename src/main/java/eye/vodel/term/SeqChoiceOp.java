package eye.vodel.term;

import eye.prop.OpType;
import eye.prop.Prop;
import eye.vodel.Vodel;

/** op over any number of arguments that chooses which one to use. */
public class SeqChoiceOp extends SeqOp implements IsChoice {

	
	public SeqChoiceOp(String name, OpType returnType,
			OpType argType, String sig, String syn) {
		// Needs at least three arguments. mustBeLocal FALSE makes become clear the local flag on
		// any vodel taking this op.
		super(name, returnType, argType, syn, name + " of");
		minArgs = 3;
		setSignature(sig);
		mustBeLocal = Boolean.FALSE;
	}

	/** local children must be bound to a number, boolean, term or prop */
	@Override
	protected String validate(TermVodel termVodel) {
		// Returns the message for the first local child that is not bound to a number, boolean,
		// term or prop. Only if none fails are the superclass checks run.
		for (TermVodel child : (Vodel.Children<TermVodel>) termVodel.getChildren()) {
			if (child.isLocal() && !(child.getValue() instanceof Number) &&
					!(child.getValue() instanceof Boolean) && 
					!(child.getValue() instanceof TermVodel) && 
					!(child.getValue() instanceof Prop)) {
				return child.toHandle() + " needs to be given a variable in your monte carlo term. ";
			}
		}
		return super.validate(termVodel);
	}

}
