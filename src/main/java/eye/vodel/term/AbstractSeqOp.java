/*
 * Base for operators that take a variable number of children, each expected to be of argType. It
 * creates default value children, adds new arguments after a given child, and chooses between
 * vertical and one-line pretty printing. When a term becomes this operator, existing children are
 * converted or dropped, then padded back up to minArgs. Subclasses supply only the one-line form
 * through toPrettyHString. verticalLayout is stored on each TermVodel, so checkForVerticalLayout
 * must run again whenever the child count changes, as addArg does.
 */
package eye.vodel.term;

import eye.prop.OpType;
import eye.service.ServiceEnv;
import eye.swing.ColorService;
import eye.util.StringUtil;
import eye.vodel.page.Env;

import java.util.Stack;

/**
 * An operation that has one or more children of the same type. 
 */
public abstract class AbstractSeqOp extends SubRoutineOp {

	/**
	 * Text written before the children when the term is printed vertically.
	 */
	public String verticalLabel;
	public OpType argType;

	/**
	 * Child count at which a named term with no layout suffix goes vertical; with the default of
	 * 4, three children stay on one line.
	 */
	private int verticalThreshold = 4;
	/**
	 * Fewest children a term keeps; onBecome pads up to this count with fresh value children.
	 */
	public int minArgs = 2;
	
	public AbstractSeqOp(String type, OpType returnType, OpType opType, String label, String verticalLabel) {
		super(type, returnType, label);
		argType = opType;
        setAlias(label);
		this.verticalLabel = verticalLabel;
	}
	
	@Override
	public boolean acceptsChild(TermVodel child) {
		return argType.accepts(child.getCurrentType());
	}
	
	@Override
	public TermVodel addArg(TermVodel parent, TermVodel child) {
		// The new child is created for the position just after the given child, so a child at
		// index 1 gets a sibling at index 2, and that sibling is returned.
		int index = parent.getChildren().indexOf(child);
		TermVodel sibling = createChild(index+1);
		parent.addAfter(child, sibling);
		// Needed because the child count just grew and may now reach the vertical threshold.
		checkForVerticalLayout(parent);
		return sibling;
	}

	@Override
	public void checkForVerticalLayout(TermVodel me) {
		// Local terms always print on one line, whatever their name or child count.
		if (me.isLocal()) {
			me.verticalLayout = false;
			return;
        }
        String name = me.getName();
        if (name == null) {
            me.verticalLayout = false;
		} else if (StringUtil.endsWithAnyIgnoreCase(name, "_list", "_score", "_v", "_list%", "_v%")) {
			me.verticalLayout = true;
		} else if (StringUtil.endsWithAnyIgnoreCase(name, "_h", "_h%")) {
			me.verticalLayout = false;
		} else {
            // Top-level AND, OR and LIST terms are always vertical; otherwise the threshold
            // decides.
            if (me.getParent() instanceof RootTermVodel && (this == Ops.AND || this == Ops.OR || this == Ops.LIST)) {
                me.verticalLayout = true;
            } else if (me.getChildCount() < getVerticalThreshold()) {
				me.verticalLayout = false;
			} else {
				me.verticalLayout = true;
			}
        }
    }

    public TermVodel createChild(int childIndex) {
		// childIndex is ignored; every child starts as the default value operator for argType.
		ValueTermVodel child = new ValueTermVodel();
		child.becomeOp(Ops.getValueFor(argType));
		return child;
	}

    @Override
    public OpType getChildType(int index) {
        return argType;
    }
	
	public int getVerticalThreshold() {
		return verticalThreshold;
	}

	@Override
	public boolean isCompatibleSignature(Operator newOp, TermVodel vodel) {
		
		// first check the type
		if (!newOp.opType.accepts(opType)) {
			return false;
		}
		// now check the args
		
		if (vodel.getChildCount() == 0) {
			return true;
		}
		// A two-child numeric sequence may become a template only if the template has exactly two
		// args and both are numeric.
		if (argType == OpType.numOp && newOp instanceof TemplateOp &&  vodel.getChildCount() == 2) {
            TemplateOp myTemplate = (TemplateOp) newOp;
            if (myTemplate.childArgs.size() == 2) {
                for (TemplateOp.Arg arg : myTemplate.childArgs) {
                    if (arg.argType != OpType.numOp) {
                        return false;
                    }
                }
                return true;
            }

            
		}
		if (!(newOp instanceof AbstractSeqOp)) {
			return false;
		}
		AbstractSeqOp other = (AbstractSeqOp) newOp;
        // Sequence replacements must have the same minArgs, and only the first child's current
        // type is checked against the new argType.
        if (other.minArgs != minArgs) {
            return false;
        }
		OpType current = vodel.getChild(0).getCurrentType();
		return other.argType.accepts(current);
	}

	public boolean isVarArg() {
		return true;
	}

	@Override
	public boolean matchesAnyAvailableChild(OpType type, TermVodel child, TermVodel parent) {
		return argType.accepts(type);
	}

	public void setVerticalThreshold(int verticalThreshold) {
		this.verticalThreshold = verticalThreshold;
	}

	@Override
	public final void toPrettyString(TermVodel vodel, String indent, StringBuilder accum, Stack<TermVodel> vars) {
		boolean vertical = vodel.verticalLayout;
		if (!vertical && accum.lastIndexOf(indent) == accum.length()-1 && vodel.getChildCount() > 2 ) {
			// we start on a fresh line and
			// have more than two children
			vertical = true;
        }
        if (vertical) {
			if (TermVodel.USE_HTML_PRETTY_PRINT) {
				ColorService.wrap(accum, verticalLabel, ColorService.op);
			} else {
				accum.append(verticalLabel);
			}
			// Each child goes on its own line after the indent, which grows by three spaces per
			// nesting level.
			indent += "   ";
			for (TermVodel child : vodel.iter()) {
				accum.append(indent);
				child.toPrettyString(indent, accum, vars);
			}
		} else {
			toPrettyHString(vodel, indent, accum, vars);
		}
	}

	@Override
	public void typeCheck(TermVodel termVodel) {
		for (int i = 0; i < termVodel.getChildCount(); i++) {
			TermVodel child = termVodel.getChild(i);
			child.checkType(getChildType(i));
		}
	}

	@Override
	protected String getTypesForPrettyString() {
		return super.getTypesForPrettyString() + ", args:" + argType.getLabel();
	}
	
	/**
	 * convert each child to its argType
	 */
	@Override
	protected TermVodel onBecome(TermVodel vodel, Operator oldOp) {
		// Walks from the last child to the first so that removeFromParent does not shift the
		// indices still to be visited.
		for (int i = vodel.getChildCount()-1; i >= 0; i--) {
			OpType argType = getChildType(i);
			TermVodel child = vodel.getChild(i);
            // Value children are remade as the default value for the new type, or dropped if they
            // cannot become it.
            if (child.op instanceof ValueOp) {
				if (child.canBecome(argType)) {
                    child.becomeOp(Ops.getValueFor(argType));
				} else {
					child.removeFromParent();
				}
			} else if (!child.op.opType.accepts(argType)) {
				TermVodel converted = child.become(argType);
				if (converted == null) {
					// the child cannot be converted, drop it
					child.removeFromParent();
					// An admin report is sent only for dropped children that have no strategy.
					if (child.strategy == null) {
						ServiceEnv.adminReport("while loading " + child + " in " + Env.getPage().toHandle()  + " does not accept " + argType);
					}
				}
			} else if (child.op instanceof MinionOp && !((MinionOp)child.op).canWorkFor(this)) {
				child.removeFromParent();
			} 
		}
		// For example, with minArgs 2 and one surviving child, one default value child is added at
		// index 1.
		while (vodel.getChildCount() < minArgs) {
			vodel.add(createChild(vodel.getChildCount()));
		}
		return vodel;
	}

	protected abstract void toPrettyHString(TermVodel vodel, String indent, StringBuilder accum, Stack<TermVodel> vars);
	
}
