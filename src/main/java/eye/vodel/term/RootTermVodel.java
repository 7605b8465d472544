package eye.vodel.term;

import eye.page.stock.FormulaPage;
import eye.prop.OpType;
import eye.swing.term.widget.RootTermView;
import eye.vodel.Vodel;
import eye.vodel.page.Env;

/**
 * represents a user-created variable which can be availed as several
 * leaf-vodels.
 * <p>
 * Also, adds some extra-behavior to a normal term to handle the way root nodes
 * like buy,sell, and filter need to be visited/edited differently.
 */
public class RootTermVodel extends TermVodel {

	
	/** the evaluated value of root (e.g. what gets filtered or used in summary) */
	public Vodel what; 
	
	/** defaults to a variable root */
	public RootTermVodel() {
		op = Ops.VAR_ROOT;
	}

	public RootTermVodel(Operator op) {
		this.op = op;
		
	}
	public RootTermVodel(String name, String label, Vodel whatValue, RootOp op) {
		this.what = whatValue;
		setName(name);
		setLabel(label);
		setLocal(false);
		if (whatValue != null) {
			whatValue.normalize();
		} 
		this.op = op;
		assert getName() != null;

	}

	
	

	@Override
	public OpType getCurrentType() {
		// A wildcard root takes its type from its first child when it has one.
		if (op.opType == OpType.wildcardOp && getChildCount() > 0) {
			return getChild(0).getCurrentType();
		}
		return getOpType();
	}

	@Override
	public String getLabel() {
		// For a var root the first child's name is the label. getName adds "var-" only while live,
		// e.g. child "a" gives label "a", name "var-a".
		if (op == Ops.VAR_ROOT && getChildCount() > 0) {
			return getChild(0).getName();
		}
		return super.getName();
	}

	/**
	 * if var-root, name is actually this.chid(0). This allows " a = 1 + 1" to
	 * be basically the same thing as "a = add(1, (1))"
	 */
	@Override
	public String getName() {
		if ((isLive()) && op == Ops.VAR_ROOT && getChildCount() > 0) {
			return "var-" + getChild(0).getName();
		}
		return super.getName();
	}

	/** this is the root term */
	@Override
	public RootTermVodel getRootTerm() {
		return this;
	}

	public String getTabLabel() {
		String label = TermVodel.getLabel(getLabel());
		return label;
	}

	@Override
	public void kill(boolean recurse) {
		// A failure while tearing down the view is reported, and the vodel is still killed.
		if (getWidget() instanceof RootTermView) {
			try {
				((RootTermView) getWidget()).prepareToKill();
			} catch (Throwable e) {
				Env.adminReport("While killing root var", e);
			}
		}
		super.kill(recurse);
	}

	@Override 
	public TermVodel removeTerm(TermVodel child) {
		if (isVarRoot()) {
			// The sole root of a formula page keeps its slot: the child is swapped for an empty
			// value term of the same op type.
			if (Env.getPage() instanceof FormulaPage
					&& strategy.getRootTerms().size() == 1) {
				// the only root of a formula page is replaced, not killed
				TermVodel replacement =  new ValueTermVodel(child.op.opType);
				child.replaceWith(replacement, true); 
				return replacement;
			}
			// Otherwise the whole var root is killed and null is returned, so callers must expect
			// no replacement.
			child.removeFromParent();
			kill(false);
		
			return null; 
		} else if (Ops.BUY_ROOT == op || Ops.SELL_ROOT == op
				|| Ops.FILTER_ROOT == op || Ops.WATCHLIST_ROOT == op) {
			
			
			// These roots always keep a filled slot, so the removed child is replaced by an empty
			// value term.
			TermVodel replacement =  new ValueTermVodel(child.op.opType);
			child.replaceWith(replacement, true); 
			return replacement;
		} else if (Ops.CUZ_ROOT == op) {
			child.removeFromParent();
			return this;
		} else {
			throw new UnsupportedOperationException("How did we get hwere with " + op);
		}
	}

}
