/*
 * Editor view for formulas. It puts a file menu for the macro type and an editor menu ahead of the
 * inherited menus, drops the refresh button and the server update, and chooses which dock frame to
 * show on render.
 */
package eye.swing.stock;

import eye.page.stock.FormulaPage;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeMenu;
import eye.transfer.EyeType;
import eye.vodel.page.Env;

public class FormulaView extends EditorView<FormulaPage>{

	@Override
	public void addMenuBarItems(EqMenuBar menuBar) {
		EyeMenu menu = new EyeFileMenu(this, EyeType.macro);
		menuBar.add(menu);

		EyeMenu insertMenu = new EditorMenu(this);
		menuBar.add(insertMenu);
		super.addMenuBarItems(menuBar);
	}

	/**
	 * Left empty, so refreshes never start a server update for formula pages.
	 */
	@Override
	public void updatePage(boolean force) {
	}


	@Override
	protected EyeButton createRefreshButton() {
		return null;
	}

	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		// New formulas open the "my formula" frame. Saved ones show the next frame only when that
		// frame is an editor.
		if(Env.getPage().isNewRecord()){
			S.docker.showFrame("my formula");
		}else{
			EyeDock dock = S.docker.getNextFrame(true);
			if(dock != null && dock.type.isEditor()){
				S.docker.showFrame(dock);
			}
		}
	}
}
