/*
 * Swing drag-and-drop and paste handler for a term widget, bound to one TermVodel. canImport
 * accepts an operator node from the control tree when the term's current type accepts that
 * operator type, and accepts a dragged term when the vodel can become its operator. doImport sends
 * control-tree data, dragged terms and plain clipboard text down three separate import paths.
 * doStartDrag highlights the source widget and builds the glass image. It also stores the drag
 * container and a reset drag x in static fields that every handler shares.
 */
package eye.swing.term.widget;

import eye.page.stock.LoadTreeVodel;
import eye.page.stock.ToolTreeVodel;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.pick.WatchlistView;
import eye.swing.stock.EditorView;
import eye.util.logging.Log;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;
import eye.vodel.term.Operator;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class TermTransferHandler extends AbstractTermTransferHandler {

	/**
	 * vodel may be null only for a ValueTermEditorTransferHandler, which copies its editor's vodel
	 * in before each canImport or importData. Every other handler dereferences vodel in both
	 * methods.
	 */
	public TermTransferHandler(JComponent target, TermVodel vodel) {
		super(target, 0.5f);
		this.vodel = vodel;
		assert  this instanceof ValueTermEditorTransferHandler ||
				vodel != null;
		//vodel cannot be null when importing
	}

	/**
	 * Public and non-final so the editor subclass can replace it on each call.
	 */
	public TermVodel vodel;

	/**
	 * Handles only a paste, not a drop, into a ValueTermEditor. The trimmed text goes into the
	 * editor's input only when it has no space and is under 80 characters. For example, "abc" is
	 * copied in, while "a b" is skipped and the method still returns true. If reading the string
	 * fails, the error is logged and false is returned.
	 */
	@SuppressWarnings("restriction")
	private boolean importFromClipboard(TransferHandler.TransferSupport support) {
		Transferable transfer = support.getTransferable();
		if (!support.isDrop()) { // a paste from the system clipboard
			Transferable f = transfer;
			try {
				if (!(target instanceof  ValueTermEditor)) {
					return false;
				}
				String text = ((String)f.getTransferData(DataFlavor.stringFlavor)).trim();
				if (!text.contains(" ") && text.length() < 80) {
					ValueTermEditor editor = (ValueTermEditor)target;
					editor.input.setText(text);
				}
			}
			catch (Exception e) {
				Log.config(vodel + " while importing from clipboard", e, "drag");
				return false;
			}

			return true;
		}
		return false;
	}

	/**
	 * The order matters. Control-tree data is tried first, then anything without the term flavor
	 * is treated as clipboard text, and only the rest is a term drag or paste.
	 */
	protected boolean doImport(TransferHandler.TransferSupport support) {
		if (support.isDataFlavorSupported(ControlTreeVodel.flavor)) {
			return importFromControlTree(vodel, support);
		}
		else if (!(support.isDataFlavorSupported(termFlavor))) {
			return importFromClipboard(support);
		}
		else {
			return importFromEditor(support);
		}
	}

	@Override
	protected void doStartDrag() {
		if (vodel == null) {
			Log.warning("how did we start a drag without a vodel?");
			return;
		}
		
		Log.fine(() -> vodel + "start drag", "drag");
		
		TermView widget = (TermView)vodel.getWidget();
		T.setHighlight(widget);
		// The shared dragX is reset to Integer.MAX_VALUE and the glass x is given the same value.
		dragX = Integer.MAX_VALUE;
		dragContainer = widget.getContainer();

		// When the widget has a var, the image is built from the var's parent together with the
		// container; otherwise it uses the container alone.
		if (widget.var != null) {
			glass.setImage((JComponent)widget.var.getParent(), widget.getContainer());
		} else {
			glass.setImage(widget.getContainer());
		}
		glass.x = dragX;
	}

	private boolean importFromEditor(TransferHandler.TransferSupport support) {
		try {
			Transferable transfer = support.getTransferable();
			// might be more efficient to write a canBecome that takes a source vodel...
			// but wait until profiling shows.

			if (transfer.getTransferDataFlavors()[0] == ControlTreeVodel.flavor) {
				return false;
			}

			// The term flavor carries the source handler itself, so the dragged term is read from
			// origin.vodel.
			@SuppressWarnings("unchecked")
			TermTransferHandler origin = (TermTransferHandler)transfer.getTransferData(termFlavor);
			TermVodel dragged = origin.vodel;
			// The old root is captured before callReplace, because the replace can place the
			// dragged term under a different root.
			RootTermVodel oldRoot = dragged.getRootTerm(); // important!  only here do we care about formula root.
			TermVodel vodel = this.vodel; // short hand for copy, paste.

			// Dropping a term onto itself or onto one of its own descendants is refused.
			if (dragged == vodel || vodel.isDescendantOf(dragged)) {
				return false;
			}
			// callReplace returns the vodel now standing in this position. If the old root is
			// still alive and is not the new root, it is deleted when it has no children left, and
			// otherwise re-rendered.
			TermVodel theNewMe = vodel.callReplace(dragged);
			if (!oldRoot.killed && oldRoot != theNewMe.getRootTerm()) {
				if (oldRoot.getChildCount() == 0) {
					// can we improve this fussiness?
					TermView v = (TermView)oldRoot.getWidget();
					v.callDelete();
				}
				else {
					assert oldRoot.isDescendantOf(Env.getPage()); // why else delete...
					// just refresh
					TermView.render(oldRoot, false);
				}
			}

			TermView.render(theNewMe, true);
			return true;
		}
		catch (Exception e) {
			SwingRenderingService.get().report(e);
			return false;
		}
	}

	/**
	 * Static drag state written by doStartDrag and shared by all handlers.
	 */
	public static int dragX;
	public static TermContainer dragContainer;
	
	/**
	 * Static so it can be called with any vodel. Property nodes are inserted only into a
	 * ValueTermVodel, while operator nodes are inserted into any term. A load node inserts a
	 * formula through the root EditorView, which is told whether it is a WatchlistView. Any other
	 * node returns false, and a Throwable is reported and returns true.
	 */
	public static boolean importFromControlTree(TermVodel vodel, TransferHandler.TransferSupport support) {
		Transferable transfer = support.getTransferable();
		try {
			ControlNode n = (ControlNode)transfer.getTransferData(ControlTreeVodel.flavor);
			
			Log.fine(n + " is imported", "drag");
			if ( n.style == ControlTreeVodel.Style.property ||
				 n.style == ControlTreeVodel.Style.institutionalProperty) {
				ToolTreeVodel.PropNode propNode = (ToolTreeVodel.PropNode)n;
				if (vodel instanceof ValueTermVodel) {
					TermView view = (TermView)vodel.getWidget();
					view.callInsertProp(propNode.prop);
					return true;
				} else {
					return false;
				}
			}
			else if ( n.style == ControlTreeVodel.Style.op || n.style == ControlTreeVodel.Style.institutionalOp) {
				ToolTreeVodel.OpNode opNode = (ToolTreeVodel.OpNode)n;
				TermView view = (TermView)vodel.getWidget();
				view.callInsertOp(opNode.op);
				return true;
			}
			else if (n instanceof LoadTreeVodel.LoadNode) {
				TermView view = (TermView) vodel.getWidget();
				EditorView pageView = (EditorView)S.root;
				pageView.insertFormula((LoadTreeVodel.LoadNode)n, view, pageView instanceof WatchlistView);
				return true;
			}
			else {
				return false;  
			}	
		} 
		catch (Throwable e) {
			RenderingService.get().report(e);
			return true;
		}	
	}
	
	/**
	 * Only operator nodes can make a control-tree import acceptable; a property node, another node
	 * type or a null node leaves result false. Without the control-tree flavor, the data is read
	 * as a term and accepted when the vodel can become its operator.
	 */
	@Override
	public boolean canImport(TransferSupport support) {
		boolean result = false;

		if (support.isDataFlavorSupported(ControlTreeVodel.flavor)) { 
			ControlNode n = getControlNode(support);
			if (n instanceof ToolTreeVodel.OpNode) { // if null rejects most properties.
				Operator op = ((ToolTreeVodel.OpNode)n).op;
				result = vodel.getCurrentType().accepts(op.opType);
			}
		}
		else { // is a term?
			TermVodel dragged = getTerm(support); 
			result = vodel.canBecome(dragged.op);
		}
		if (Log.isFine("drag")) 
			Log.fine(vodel + " can Import:" + result, "drag");
		return result;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	/**
	 * Logs before and after doImport and returns true whatever doImport returned.
	 */
	@Override
	public boolean importData(TransferHandler.TransferSupport support) {
		Log.fine(vodel + "start import from " + support.getTransferable(), "drag");
		assert vodel != null;
		doImport(support);
		Log.fine(vodel + "end import from " + support.getTransferable(), "drag");
		return true;
	}
}
