/*
 * Lets the user drag a leaf out of the tool tree. The handler is installed on the view's tree and
 * is its own Transferable, carrying the dragged ControlNode under the single ControlTreeVodel
 * flavor. createTransferable stores the selected path and node in fields, and doStartDrag and
 * toString then read that node, so a drag must be created before it is started.
 */
package eye.swing.common.screen.controltree;

import eye.page.stock.LoadTreeVodel;
import eye.page.stock.ToolTreeVodel;
import eye.swing.term.widget.AbstractTermTransferHandler;
import eye.swing.term.widget.OpButton;
import eye.swing.term.widget.ValueTermButton;
import eye.util.logging.Log;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.term.Operator;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreePath;

public class ToolTreeTransferHandler extends AbstractTermTransferHandler {

	/**
	 * Set by createTransferable and handed out unchanged as the transfer data for any flavor.
	 */
	private ControlNode draggedNode;

	private TreePath dragPath;
	ValueTermButton renderButton;
	public ControlTreeView view;

	public ToolTreeTransferHandler(ControlTreeView view) {
		super(view.tree, 1f);
		this.view = view;
	}

	/**
	 * Only moves are offered, so copy or link drops are not accepted from this tree.
	 */
	public int getSourceActions(JComponent c) {
		return MOVE;
	}

	@Override
	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		return draggedNode;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { ControlTreeVodel.flavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Every flavor is accepted, and getTransferData returns the node whatever flavor is asked
		// for.
		return true;
	}

	@Override
	public String toString() {
		return view.vodel + "(" + draggedNode.getName() + ")";
	}

	protected Transferable createTransferable(JComponent c) {
		if (c instanceof JTree) {
			JTree tree = (JTree) c;
			dragPath = tree.getSelectionPath();
			if (dragPath != null) {
				//it must be a leaf, otherwise what are you dragging?
				draggedNode = (ControlNode) dragPath.getLastPathComponent();
				// Steps down through first children until it reaches a leaf. For example,
				// selecting a category whose first child is a property node drags that property
				// rather than the category.
				while (draggedNode.getChildCount() > 0) {
					draggedNode = draggedNode.getChildAt(0);
				}
               Log.config("Created transfer " + draggedNode,"drag");
				return this;
			}
		}
		Log.config("Could not find transferable","drag");
		return null;
	}

	@Override
	protected void doStartDrag() {
		JLabel propRender = new JLabel();
		propRender.setBorder(new EmptyBorder(5, 0, 0, 0));
      Log.config(view.getVodel() + " start drag","drag");

		// The drag label is styled to match the node type: property and operator nodes reuse the
		// button styling from the term widgets, and variable and load nodes show just their name.
		if (draggedNode instanceof ToolTreeVodel.PropNode) {
			ToolTreeVodel.PropNode node = (ToolTreeVodel.PropNode) draggedNode;
			ValueTermButton.customizeLooks(propRender, node.prop);
			propRender.setText(node.prop.getName());
		} else if (draggedNode instanceof ToolTreeVodel.OpNode) {
			ToolTreeVodel.OpNode node = (ToolTreeVodel.OpNode) draggedNode;
			OpButton.customizeFont(propRender, node.op);
			propRender.setText(Operator.createOpSignature(node.op));
		} else if (draggedNode instanceof ToolTreeVodel.VarNode
				|| draggedNode instanceof LoadTreeVodel.LoadNode) {
			propRender.setText(draggedNode.getName());
		} else {
			// Any other leaf type has no drag image, so the drag is aborted here.
			throw new IllegalStateException("How did I get here with "
					+ draggedNode);
		}
		// The label is never laid out in a container, so it is sized by hand before it is painted
		// into the overlay image.
		propRender.setSize(propRender.getPreferredSize());
		glass.setImage(propRender);
		
		// Shifts the image by half its width so the label sits centred on the cursor horizontally.
		glass.x = propRender.getPreferredSize().width / 2;

	}

	protected void exportDone(JComponent source, Transferable data, int action) {
      Log.config(view.getVodel() + " export done","drag");
	}

}
