/*
 * Drop-only transfer handler for a CuzTreeView. The constructor installs the handler on the view,
 * its scroller and its empty label. canImport decides whether a dragged control-tree node or term
 * is accepted, and doImport hands props and vars to the subclass's doAddProp and doAddVar and
 * sends loaded formulas to the root editor. Subclasses decide which terms they accept;
 * createTransferable returns null, so nothing can be dragged out of these components.
 */
package eye.swing.common.screen.controltree;

import eye.page.stock.LoadTreeVodel;
import eye.page.stock.ToolTreeVodel;
import eye.prop.Prop;
import eye.swing.S;
import eye.swing.stock.EditorView;
import eye.swing.term.widget.AbstractTermTransferHandler;
import eye.util.logging.Log;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.term.TermVodel;

import java.awt.Component;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Logic to determine what can be transferred to current
 */
abstract class AbstractCuzTransfer extends AbstractTermTransferHandler {
	protected CuzTreeView view;
	protected CuzView master;

	public AbstractCuzTransfer(CuzTreeView view, CuzView master) {
		super(view, 0.5f);
		// Installation is recursive, so a drop on any nested JComponent reaches this handler.
		assignTransfer(view);
		assignTransfer(view.treeScroller);
		assignTransfer(view.emptyLabel);

		this.master = master;
		this.view = view;
	}

	/**
	 * Set this transfer handler to all components in this cuz view
	 */
	public void assignTransfer(JComponent target) {
		target.setTransferHandler(this);
		// Only JComponent children are descended into; other components and their children are
		// left without this handler.
		for (Component c : target.getComponents()) {
			if (c instanceof JComponent) {
				assignTransfer((JComponent) c);
			}
		}
	}

	@Override
	public boolean canImport(TransferHandler.TransferSupport support) {
		boolean answer = false;
		// The control-tree flavor is checked first, so a transfer that offers both flavors is
		// treated as a node.
		if (support.isDataFlavorSupported(ControlTreeVodel.flavor)) {
			ControlNode n = getControlNode(support);
			// A prop or var is rejected when the view's vodel already contains it, a load node is
			// always accepted, and any other node type yields false.
			if (n instanceof ToolTreeVodel.PropNode) {
				answer = !view.vodel
						.contains(((ToolTreeVodel.PropNode) n).prop);
			} else if (n instanceof ToolTreeVodel.VarNode) {
				TermVodel vodel = ((ToolTreeVodel.VarNode) n).vodel;
				answer = (!view.vodel.contains(vodel));
			} else if (n instanceof LoadTreeVodel.LoadNode) {
				answer = true;
			}
			Log.config(this + " can import " + n + ":" + answer, "drag");
		} else if (support.isDataFlavorSupported(termFlavor)) {
			TermVodel vodel = getTerm(support);
			// Acceptance of terms is left to the subclass.
			answer = canImport(vodel);
			Log.config(this + " can import " + vodel + ":" + answer, "drag");
		}
		return answer;
	}

	@Override
	public boolean doImport(JComponent comp, Transferable support) {
		boolean answer = false;
		if (support.isDataFlavorSupported(ControlTreeVodel.flavor)) {
			ControlNode n = getControlNode(support);

			if (n instanceof ToolTreeVodel.PropNode) {
				Prop prop = ((ToolTreeVodel.PropNode) n).prop;
				doAddProp(prop);
				answer = true;
			} else if (n instanceof ToolTreeVodel.VarNode) {
				TermVodel v = ((ToolTreeVodel.VarNode) n).vodel;
				doAddVar(v);
				answer = true;
			} else if (n instanceof LoadTreeVodel.LoadNode) {
				// A load node is inserted into the root editor, which this cast assumes is an
				// EditorView.
				EditorView pageView = (EditorView) S.root;
				pageView.insertFormula((LoadTreeVodel.LoadNode) n, null, true);
				answer = true;
			}
		} else if (support.isDataFlavorSupported(termFlavor)) {
			TermVodel v = getTerm(support);
			// A term whose value is a Prop is added as a property; any other term is added as a
			// variable.
			if (v.getValue() instanceof Prop) {
				doAddProp((Prop) v.getValue());
			} else {
				doAddVar(getTerm(support));
			}
			answer = true;
		}
		Log.config(this + " imported :" + answer, "drag");
		return answer;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}

	protected abstract boolean canImport(TermVodel vodel);

	@Override
	protected Transferable createTransferable(JComponent c) {
		return null;
	}

	protected abstract void doAddProp(Prop prop);

	protected abstract void doAddVar(TermVodel vodel);

	@Override
	protected void doStartDrag() {
	}

}
