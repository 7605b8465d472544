/*
 * Base for sequence operators that never accept a replacement operator, because
 * isCompatibleSignature always returns false.
 */
package eye.vodel.term;

import eye.prop.OpType;

public abstract class AbstractBossOp extends SeqOp {

	public AbstractBossOp(String type, OpType linkedList, OpType doubleOp, String label, String symbol) {
		super(type, linkedList, doubleOp, label, symbol);
	}

	@Override
	public boolean isCompatibleSignature(Operator newOp, TermVodel vodel) {
		return false;
	}

}
