/*
 * Shows a term's operator as a label, styled from that operator and edited through the shared op
 * editor from T. Its tooltip, context menu, input state and handle are all worked out from the
 * TermVodel's current operator each time they are asked for. Inserting a new operator is passed on
 * to the owning TermView.
 */
package eye.swing.term.widget;

import eye.swing.ColorService;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.ViewEditor;
import eye.swing.VodelDisplay;
import eye.swing.menu.EyeMenuItem;
import eye.swing.menu.EyePopupMenu;
import eye.util.StringUtil;
import eye.vodel.term.Operator;
import eye.vodel.term.Ops;
import eye.vodel.term.PlaceholderOp;
import eye.vodel.term.TermVodel;
import eye.vodel.term.TimeOp;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;

public class OpButton extends TermButton {
	
	public OpButton( TermVodel vod){	
		super(vod.op.getHtmlLabel(), vod);
		StringUtil.notEmpty(vod.op.getLabel());
		customizeFont(this, vod.op);
		setTransferHandler(new TermTransferHandler(this, vod));
	}
	
	public static void customizeFont(JLabel label, Operator op) {
		// Labels shorter than two characters use the symbol font, and longer ones use the op font.
		if(op.getLabel().length() < 2)
			label.setFont(Styles.Fonts.symbolOp);
		else
			label.setFont(Styles.Fonts.op);
		
		if(op.isInstitutional)
			label.setForeground(ColorService.institutionalOp);			
		else label.setForeground(ColorService.op);			
	}
	public void callSetOp(Operator newOp) {
		owner.callInsertOp(newOp);
	}
	@Override
	public EyePopupMenu createContextMenu() {
		
		// Read-only terms get no context menu: null is returned rather than an empty menu.
		if (vodel.isReadOnly())
			return null;		
		
		EyePopupMenu menu = createContextMenuWidget();
		// When the op editor last had focus with unsaved text, a wrap item runs the same action as
		// shift Enter in that editor.
		if(S.getLastFocused() instanceof OpEditor){
			final OpEditor editor = (OpEditor)S.getLastFocused();
			if(editor.isDirty())
				menu.add(new EyeMenuItem("Wrap with '" + editor.getText() + "'", "shift ENTER", menu){
					@Override public void actionPerformed(ActionEvent e) {
						editor.callInsert(true);
					}
				});
		}
		addActionsToMenu(menu);
		return menu;
	}
	
	@Override
	public VodelDisplay getCurrent() {
		assert !isShowing();
		// Reads the op button of whatever TermView the vodel has now, which can be a different
		// button from this one.
		return ((TermView)vodel.getWidget()).op;
	}
	

	@Override
	public ViewEditor getEditor() {
		return T.getOpCombo();
	}

	public String getHandle(){
		// Non-local terms are named by the vodel's name, and local ones by the operator's label.
		return !vodel.isLocal() ? vodel.getName() : (((TermVodel)vodel).op.getLabel());
	}
	
	
	
	@Override
	public String getToolTipText() {
		if(TermNavigator.DEBUG)
			return super.getToolTipText();
		
		// Order of precedence: a custom tooltip, then the note for a vertically laid out AND, then
		// the time operator's tooltip built with the vodel, then the operator's plain tooltip.
		if(vodel.hasCustomTooltip())
			return vodel.getToolTip();
		else 	if(((TermVodel)vodel).verticalLayout && ((TermVodel)vodel).op == Ops.AND)
			return ((TermVodel)vodel).op.getToolTip() +
					"<hr/>To improve readability, a  top-level <b>and</b> (like this one) is displayed vertically with " +
					"the label \"Match all...</b>";
		else if (((TermVodel)vodel).op instanceof TimeOp)
			return ((TimeOp)((TermVodel)vodel).op).getToolTip(vodel);
		else return ((TermVodel)vodel).op.getToolTip();
	}
	
	@Override
	public boolean isInput(){
		// A placeholder operator marks this button as awaiting input.
		return ((TermVodel)vodel).op instanceof PlaceholderOp;
	}
	@Override
	public boolean showEditor(){
		// Operators whose name contains "-item" never open the editor, whatever the superclass
		// allows.
		return  !((TermVodel)vodel).op.getName().contains("-item") && super.showEditor();
	}
}
