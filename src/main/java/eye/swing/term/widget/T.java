/*
 * Holds the shared term editors, each created lazily, plus the highlighted view and the bolded
 * var, all as static state. resetConstants drops all of it and builds the bold prefix that
 * setBoldedVar relies on, so it has to run first. getView chooses the term view that an action
 * should target.
 */
package eye.swing.term.widget;

import eye.swing.ColorService;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.term.EditorInsertMenu;
import eye.vodel.term.TermVodel;

public class T {
	private static BoxEditor valueBox;
	private static BoxEditor varBox;
	private static OpEditor opCombo;
	public static Object varBolded;
	private static TermView highlighted;
	private static String varBoldPrefix;

	public static TermView getHighlight() {
		return highlighted;
	}

	public static OpEditor getOpCombo() {
		if (opCombo == null) {
			opCombo = new OpEditor();
		}
		return opCombo;
	}

	public static BoxEditor getValueBox() {
		if (valueBox == null) {
			valueBox = new ValueTermEditor();
		}
		return valueBox;
	}

	public static BoxEditor getVarBox() {
		if (varBox == null) {
			varBox = new VarEditor();
		}
		return varBox;
	}

	public static TermView getView() {
		TermView cur = null;
		// highlighted before mouse hovered
		if (S.getLastDisplay() instanceof TermButton){
			// First choice is the last vodel's widget when the last display was a term button,
			// then the highlight, then the hovered button's owner.
			cur = ((TermView)S.getLastVodel().getWidget());
		}
		else if (T.getHighlight() != null)
			cur = getHighlight();
		else if (S.hovered instanceof TermButton)
			cur = ((TermButton) S.hovered).owner;

		// A candidate whose container is missing or hidden, or whose vodel is killed, gives null.
		return (cur != null && cur.getContainer() != null && cur.getContainer()
				.isShowing() && !cur.vodel.killed) ? cur : null;

	}

	public static void init() {
		
	}
	

	public static void resetConstants(){
		// The editors are nulled so the getters build new ones, and the prefix embeds the current
		// highlight colour as HTML.
		valueBox = null;
		opCombo=null;
		varBox=null;
		highlighted=null;
		varBolded=null;
		varBoldPrefix="<HTML><u><b  color='" + ColorService.toString(ColorService.varHighlight) + "'>";
		EditorInsertMenu.clearCache();
	}
	
	public static void setBoldedVar(TermVodel vodel) {
		
		// Undoes the previous bolding: the prefix is stripped from a dock title, or a var button
		// that is still showing is recoloured.
		if (varBolded != null) {
			if (varBolded instanceof EyeDock) {
				EyeDock boldedDock = (EyeDock) varBolded;
				boldedDock.setTabTitle(boldedDock.getTabTitle().replace(
						varBoldPrefix, ""));
			} else if (varBolded instanceof VarButton) {
				VarButton button = (VarButton) varBolded;
				if (button.isShowing())
					button.setForeground(ColorService.editorVar);
			}
		}

		varBolded = null;
		if (vodel == null)
			return;
		else if (vodel.getParent() instanceof TermVodel) {
			TermVodel parent = (TermVodel) vodel.getParent();
			if (parent != null) {
				if (parent.isVarRoot()) {
					// bold dock
					EyeDock boldedDock = (EyeDock) S.docker.mgr.getFrame(vodel
							.getName());
					if (boldedDock != null) {
						String title = boldedDock.getTabTitle();
						// The prefix is added only once, so repeated calls do not stack it.
						if (!title.contains(varBoldPrefix))
							boldedDock.setTabTitle(varBoldPrefix + title);
					}
					varBolded = boldedDock;
				}

			}
		}
		// Runs for any non-null vodel, whether or not a dock was bolded; a showing var button then
		// takes over the bolded slot from the dock.
		TermView view = (TermView) (vodel.getWidget());
		if (view.var != null && view.var.isShowing()) {
			view.var.setForeground(ColorService.varHighlight);
			varBolded = view.var;
		} 
	}

	public static void setHighlight(TermView view) {
		if (view == highlighted)
			return;

		// While the killing flag is set, the colours are left alone and only the reference
		// changes.
		if (!S.killing) {
			if ((highlighted != null)) {
				highlighted.lighten();
			}

			if (view != null) {
				view.darken();

			}
		}
		highlighted = view;
	}
}
