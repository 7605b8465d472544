/*
 * Base menu that finds the view of the current page, falling back to the root view when the page
 * has no widget.
 */
package eye.swing.stock;

import eye.swing.S;
import eye.swing.menu.EyeMenu;
import eye.vodel.page.Env;

public class HasAccountMenu extends EyeMenu{
	public HasAccountMenu(String name) {
		super(name);
	}

	protected HasAccountView getPageView(){
		HasAccountView view = (HasAccountView) Env.getPage().getWidget(); 
		if(view == null){
			view = (HasAccountView) S.root;
		}
		return view;
	}
}
