/*
 * Base for context actions on a nav tree LoadNode; the label is the action name followed by the
 * node's text.
 */
package eye.swing.stock;

import eye.page.stock.LoadTreeVodel.LoadNode;
import eye.swing.ViewAction;
import eye.swing.menu.EyePopupMenu;
import eye.vodel.common.screen.controltree.ControlNode;

public abstract class NavTreeAction extends ViewAction  {

	ControlNode target;
	public NavTreeAction(LoadNode target, String name, int code) {
		// The int code is passed to ViewAction as a char, for example 'D' for delete.
		super(name + " " + target, (char)code);
		this.target = target;
	}

	public static void addActions(EyePopupMenu menu, LoadNode node) {
	}
	public static void delete() {
		
	}
	
	public void addActions() {
		
	}
	
	public static class DeleteAction extends NavTreeAction {
		public DeleteAction(LoadNode target) {
			super(target, "Delete", 'D');
		}

		@Override
		public void doAction() {
			
		}
		
	}

}
