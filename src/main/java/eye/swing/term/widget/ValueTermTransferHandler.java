package eye.swing.term.widget;

import eye.util.logging.Log;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class ValueTermTransferHandler extends TermTransferHandler  {

	public ValueTermTransferHandler(JComponent target, TermVodel vodel) {
		super(target, vodel);
	}

	//there's a lot in common we could put in the superclass.
	@Override
	public boolean canImport(TransferHandler.TransferSupport support) {
		ValueTermVodel vodel = (ValueTermVodel)this.vodel;
		if (vodel.codedFormatter != null) { // no drops on coded values
			return false;
		}
		
		if (support.isDataFlavorSupported(ControlTreeVodel.flavor)) {
			if (Log.isFine("drag")) {
				Log.fine(vodel + " can import from control tree", "drag");
			}
			// Any control-tree node is accepted here, unlike the superclass. Unmatched nodes are
			// rejected later by importFromControlTree.
			return true;
		} 
		else if (support.isDataFlavorSupported(termFlavor)) { // for copy and paste
			TermVodel dragged = getTerm(support);
			// can only drag things of the same coding, e.g. for ex TimeType.qrtly
			if (dragged instanceof ValueTermVodel) {
				ValueTermVodel valueDragged = (ValueTermVodel)dragged;
				// This is a reference comparison. vodel has no coded formatter at this point, so a
				// dragged value term must have none either.
				if (valueDragged.codedFormatter != vodel.codedFormatter) { 
					return false;
				}
			}
			
			boolean answer = vodel.canBecome(dragged.op);
			if (Log.isFine("drag")) Log.fine(vodel + " can import  " + dragged +  ":" + answer, "drag");
			return answer;
		}
		else {
			return false;
		}
	}
	
	@Override
	public boolean importData(TransferHandler.TransferSupport support) {
		// Unlike the superclass, this returns doImport's actual result.
		return doImport(support);
	}

}
