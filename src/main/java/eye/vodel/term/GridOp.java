/*
 * A boss operator whose children must all be terms of a single minion item operator, always
 * printed vertically. When a term becomes a grid, existing item children are kept and any other
 * children are packed two at a time into new item terms. The grid is then padded to at least two
 * items. validate names the first child that is not an item.
 */
package eye.vodel.term;

import eye.prop.OpType;
import eye.vodel.Vodel;

import java.util.ArrayList;
import java.util.List;

public class GridOp extends AbstractBossOp {

	public MinionOp item;

	public GridOp(String name, String label, OpType returnType, MinionOp item, String syn, String sig) {
		// The item's type becomes the argument type and syn the alias; the label is then rebuilt
		// from name with hyphens turned into spaces, and label becomes the vertical label.
		super(name,  returnType, item.opType, syn, label);
		this.item = item;
        if (this.item.getDescription() == null) {
            this.item.setDescription("Used as an item for " + label);
        }
        if (item instanceof MinionItemOp) {
			((MinionItemOp)item).setBoss(this);
		}
		mustBeLocal = false;
		setLabel(name.replace("-", " "));
		verticalLabel = label;
		setSignature(sig);
	}


	/**
	 * for pretty printing, everything is vertical! 
	 * */
	@Override
	public void checkForVerticalLayout(TermVodel me) {
		me.verticalLayout = true;
	}


	@Override
	public TermVodel createChild(int index) {
		TermVodel child = new TermVodel();
		child.becomeOp(item);
		return child;
	}
	
	@Override
	public void typeCheck(TermVodel termVodel) {
 	  // ignore
	}
	
	@Override
	protected TermVodel onBecome(TermVodel vodel, Operator oldOp) {
		vodel.verticalLayout = true;
		
		// take all the direct children
		ArrayList<TermVodel> oldChildren = vodel.getChildren().copyList();
		vodel.getChildren().removeAll(false);
		assert vodel.getChildren().size() == 0;
		// Iterates over a clone because matching children are removed from oldChildren during the
		// loop.
		for (TermVodel oldChild : (List<TermVodel>) oldChildren.clone()) {
			if (oldChild.op == item) {
				vodel.add(oldChild);
				oldChildren.remove(oldChild);
			}
		}

		// if there are any old children left
		if (oldChildren.size() > 0) {
			// put two of them together
			TermVodel currentChild = new TermVodel();
			// For example, five leftover children become items holding (1,2), (3,4) and (5); each
			// full pair is added to the grid before the next child starts a new item.
			for (TermVodel oldChild : oldChildren) {
				if (currentChild.getChildCount() == 2) {
					currentChild.becomeOp(item);
					vodel.add(currentChild);
					assert currentChild.getChildCount() == 2;
					currentChild = new TermVodel(item);
				}
				currentChild.add(oldChild);
			}
			
			if (currentChild.getParent() == null) {
				// it's not been added yet
				currentChild.becomeOp(item);
				vodel.add(currentChild);
				assert currentChild.getChildCount() < 3 : currentChild.getChildren() + " should only have two children";
			} 
		}
		
		while (vodel.getChildCount() < 2) {
			TermVodel firstChild = new TermVodel(item);
			vodel.add(firstChild);
		}

		return vodel;
	}
	
	protected String validate(TermVodel termVodel) {
		for (TermVodel child: (Vodel.Children<TermVodel>) termVodel.getChildren()) {
			if (child.op != item) {
				return getLabel() + " cannot directly contain " + child.getHandle();
			}
		}
		return null;
	}

}
