/*
 * Abstract CompoundOp whose second constructor drops syn, passing only name and return type.
 */
package eye.vodel.term;

import eye.prop.OpType;

public abstract class SubRoutineOp extends CompoundOp { 
	
	public SubRoutineOp() {
	}

	public SubRoutineOp(String name, OpType returnType, String syn) {
		super(name, returnType);
	}
}
