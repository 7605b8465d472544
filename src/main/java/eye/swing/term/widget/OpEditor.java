/*
 * Edits a term's operator as text. Finishing an edit either swaps in the operator whose name
 * matches exactly or, if none matches, parses the text as a whole new term that replaces this one.
 * Shift Enter instead inserts a loosely matched operator and asks for the term to be wrapped.
 */
package eye.swing.term.widget;

import eye.prop.OpType;
import eye.vodel.term.OpService;
import eye.vodel.term.Operator;
import eye.vodel.term.TermVodel;
import eye.vodel.term.userparser.TermParserService;

import java.awt.event.KeyEvent;

public class OpEditor extends BoxEditor<TermVodel> {


	public void callInsert(Boolean tryToWrap){
		// Uses getAnyMatch, so unlike doFinish it can accept a loose match. No match, or a match
		// with the current operator, falls back to the view's insert without an operator.
		Operator newOp = (Operator) OpService.get().subroutines.getMap(OpType.wildcardOp).
			getAnyMatch(input.getText());
		if(newOp == null || newOp == vodel.op){
			TermView view = (TermView)vodel.getWidget();
			view.callInsertOp();
		} else {
			TermView view = (TermView)vodel.getWidget();
			view.callInsertOp(newOp, tryToWrap);
			// The editor is cancelled only after a new operator is inserted; the fallback leaves
			// it open.
			cancel(); // close editor
		}
	}

	@Override
	public void doKeyPressed(KeyEvent e){
		if(e.isConsumed())
			return;
		assert vodel.getParent() != null : vodel + " should have a parent";
		if(e.isShiftDown()){
			switch (e.getKeyCode()) {
			// Only shift Enter is handled here; every other key goes to the superclass.
			case KeyEvent.VK_ENTER:			
				callInsert(true); // shift ENTER
				return;
			}
			
		}
		super.doKeyPressed(e);
	}

	public OpButton view() {
		return (OpButton) display;
	}

	@Override
	protected void doBegin() {
		super.doBegin();
		// The add-argument control appears only for operators that take a variable number of
		// arguments.
		addArg.setVisible(vodel.op.isVarArg());
		addArg.setToolTipText("Add "+vodel.op.getLabel()+" Argument");
		
	}
	@Override
	protected void doFinish() {
		String text = input.getText();
		Operator newOp = (Operator) OpService.get().subroutines.getMap(OpType.wildcardOp).
			get(text);

		if (newOp != null ) {
			// Typing the current operator's name again changes nothing.
			if (newOp != vodel.op){
				OpButton button = ((OpButton)display);

			button.callSetOp(newOp);
			}
		} else {
			String toParse = input.getText().trim();
			// The parent view is read from the old view before the replace, and that parent is the
			// one re-rendered afterwards.
			TermView view = ((TermButton)display).owner;
			TermView parent = view.getParent();
			TermVodel newVodel = TermParserService.get().parse(toParse); 
			vodel = ((TermVodel)vodel).callReplace(newVodel);
			parent.rerender();
		}
	}
	
	@Override
	protected String getEditText(){
		// The edit text is the operator's name, which is what the lookups in doFinish and
		// callInsert match against.
		Operator op = ((TermVodel)vodel).op;
		return op.getName();
	}

}
