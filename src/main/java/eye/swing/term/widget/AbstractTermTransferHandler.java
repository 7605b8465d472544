/*
 * Lets a component start a drag of its term and shows a translucent ghost pane while the drag
 * runs. The handler is its own Transferable: createTransferable and getTransferData both return
 * the handler itself, so a receiver reads the dragged term by casting the transfer data and taking
 * its vodel. The constructor registers a gesture recognizer on the target. A recognized gesture
 * adds the handler as source and motion listener, starts the drag, installs the ghost glass pane
 * and runs the subclass hook doStartDrag. Each mouse move repositions the ghost, and dragDropEnd
 * removes the listeners and hides the pane.
 */
package eye.swing.term.widget;

import eye.swing.S;
import eye.util.ExceptionUtil;
import eye.util.logging.Log;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.term.TermVodel;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DragSourceMotionListener;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.filthy.GhostGlassPane;

/**
 * Support dragging of terms.
 */
public abstract class AbstractTermTransferHandler extends TransferHandler 
implements Transferable, DragGestureListener, DragSourceListener, DragSourceMotionListener
{
	/**
	 * Static, so it is shared by all handlers; it is true only while dragGestureRecognized
	 * installs the glass pane and runs doStartDrag, and a finally block sets it back to false even
	 * if doStartDrag throws.
	 */
	public static boolean paintingForDrag;
	/**
	 * Its representation class is TermVodel, yet it reports itself as not a serialized-object
	 * flavor.
	 */
	public static DataFlavor termFlavor = new DataFlavor(TermVodel.class, "vodel") {
		@Override
		public boolean isFlavorSerializedObjectType() {
			return false;
		}
	};
	
	/**
	 * Single-element array; isDataFlavorSupported compares only against index 0.
	 */
	public static DataFlavor[] flavors = new DataFlavor[] {AbstractTermTransferHandler.termFlavor};

	public GhostGlassPane glass;
	JComponent target;

	/**
	 * Registers the handler itself as the gesture listener for copy or move gestures on target;
	 * the glass pane is created once here and reused for every drag from this target.
	 */
	public AbstractTermTransferHandler(JComponent target, float transparency) {
		DragSource ds = DragSource.getDefaultDragSource();
		ds.createDefaultDragGestureRecognizer(target, DnDConstants.ACTION_COPY_OR_MOVE, this);
		this.target = target;
		glass = new GhostGlassPane(transparency);
	}

	/**
	 * Refuses every drop at this level; a subclass that accepts drops must override this together
	 * with doImport.
	 */
	@Override
	public boolean canImport(TransferSupport support) {
		return false;
	}

	/**
	 * Undoes what dragGestureRecognized set up: the listeners are removed from the shared default
	 * DragSource, so later drags started elsewhere do not call back into this handler, and the
	 * ghost pane is hidden.
	 */
	@Override
	public final void dragDropEnd(DragSourceDropEvent dsde) {
		DragSource.getDefaultDragSource().removeDragSourceListener(this);
		DragSource.getDefaultDragSource().removeDragSourceMotionListener(this);
		S.frame.getGlassPane().setVisible(false);
		
		T.setHighlight(null);
	}

	@Override
	public final void dragEnter(DragSourceDragEvent dsde) {
	}


	@Override
	public final void dragExit(DragSourceEvent dse) {
	}

	@Override
	public final void dragGestureRecognized(DragGestureEvent dge) {
		
		// Returns this here, but a subclass may override createTransferable to return null, which
		// aborts the drag before any listener is added.
		if (createTransferable(target)==null) {
			return;
		}
		
		// Added on each drag and removed in dragDropEnd, so these listeners are registered only
		// while a drag from this handler is in progress.
		DragSource.getDefaultDragSource().addDragSourceListener(this);
		DragSource.getDefaultDragSource().addDragSourceMotionListener(this);
		
		// A null cursor lets the drag source pick its default cursor, and the handler itself is
		// the transferable.
		dge.startDrag(null, this);
		try {
			// doStartDrag runs with paintingForDrag set, and the glass pane becomes visible only
			// after doStartDrag returns.
			paintingForDrag = true;
			S.frame.setGlassPane(glass);
			doStartDrag();
			glass.setVisible(true);
		}
		finally {
			paintingForDrag = false;
		}
	}

	@Override
	public final void dragMouseMoved(DragSourceDragEvent dsde) {
		
		// The event gives screen coordinates; they are written into the glass pane's location
		// point and converted in place to the pane's own coordinate space before the repaint.
		glass.location.x  = dsde.getX();
		glass.location.y = dsde.getY();
		SwingUtilities.convertPointFromScreen(glass.location, glass);

		glass.repaint();
	}

	@Override
	public final void dragOver(DragSourceDragEvent dsde) {
	}

	@Override
	public final void dropActionChanged(DragSourceDragEvent dsde) {
	}


	/**
	 * Any failure, including an unsupported flavor, is logged at config level and rethrown wrapped
	 * in an unchecked exception, so callers never get null back from a failed read.
	 */
	public ControlNode getControlNode(Transferable support) {
		try {
			return (ControlNode) support.getTransferData(ControlTreeVodel.flavor);
		} catch (Exception e) {
			Log.config("while getting control node ", e, "drag");
			throw ExceptionUtil.wrap(e);
		}
	}
	
	/**
	 * Simple transfer of the control node
	 */
	public ControlNode getControlNode(TransferSupport support) {
		return getControlNode(support.getTransferable());
	}
	/**
	 * The TransferHandler path offers only moves, although the gesture recognizer is registered
	 * for copy or move.
	 */
	@Override
	public int getSourceActions(JComponent c) {
		return DnDConstants.ACTION_MOVE;
	}

	/**
	 * Returns the handler for any requested flavor, without checking the flavor against
	 * termFlavor.
	 */
	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		return this;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	/**
	 * Any Throwable from doImport, Errors included, is logged as a warning and turned into a
	 * failed import.
	 */
	@Override
	public final boolean importData(JComponent comp, Transferable support) {
		try {
		return doImport(comp, support);
		}
		catch (Throwable e) {
			Log.warning(e);
			return false;
		}
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return flavor.equals(flavors[0]);
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		return this;
	}

	/**
	 * By default, imports nothing and reports failure.
	 */
	protected boolean doImport(JComponent comp, Transferable support) {
		return false;
	}
	
	/**
	 * Hook for subclasses, called from dragGestureRecognized after the glass pane is installed and
	 * before it is made visible.
	 */
	protected abstract void doStartDrag();
	
	/**
	 * Simple transfer of the term
	 */
	protected TermVodel getTerm(Transferable support) {
		try {
			// The cast means this works only when the dragged object is a TermTransferHandler; the
			// term is read from its vodel field.
			TermTransferHandler origin = (TermTransferHandler) support.getTransferData(termFlavor); 
			return origin.vodel;
		} catch (Exception e) {
			Log.config("while getting the term ", e, "drag");
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * Simple transfer of the term
	 */
	protected TermVodel getTerm(TransferSupport support) {
		return getTerm(support.getTransferable());
	}
}
