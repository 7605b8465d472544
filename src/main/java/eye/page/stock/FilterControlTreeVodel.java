/*
 * Tool tree whose addOp puts each operator as a plain OpNode under the given parent, asserting the
 * page is no StrackPage.
 */
package eye.page.stock;

import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.page.Env;
import eye.vodel.term.Operator;

public class FilterControlTreeVodel extends ToolTreeVodel {

	@Override
	protected void addOp(Operator op, ControlNode opNodeParent) {
		assert !(Env.getPage() instanceof StrackPage);
		OpNode opChild = new OpNode(op);
		opNodeParent.add(opChild);
	}

}
