package eye.swing.term.widget;

import eye.vodel.term.TermVodel;

import javax.swing.TransferHandler;

/**
 * The vodel is not held directly but taken from the editor instead,
 * since it changes when an edit finishes.
 */
public class ValueTermEditorTransferHandler extends ValueTermTransferHandler {

	ValueTermEditor editor;
	
	public ValueTermEditorTransferHandler(ValueTermEditor target, TermVodel vodel) {
		super(target, null);
		this.editor = target;
	}
	
	@Override
	public boolean  canImport(TransferSupport support) {
		//here is where it's dodgy
		vodel = editor.vodel;
		assert vodel != null;
		return super.canImport(support);
	}
	
	@Override
	public boolean importData(TransferSupport support) {
		vodel = editor.vodel;
		assert vodel != null;
		doImport(support);
		// Returns true even when doImport fails.
		return true;
	}
}
