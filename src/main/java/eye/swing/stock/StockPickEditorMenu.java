/*
 * Adds two items to the editor menu of a stock pick page. They ask the view to apply its best or
 * its worst choices to the trading model and show the returned description in an HTML report. Each
 * time the menu opens, both items are enabled only if the current page has a choice.
 */
package eye.swing.stock;

import eye.page.stock.StockPickPage;
import eye.swing.menu.EyeMenuItem;
import eye.swing.strack.StockPickView;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.awt.event.ActionEvent;

import javax.swing.event.MenuEvent;

public class StockPickEditorMenu extends EditorMenu {

	EyeMenuItem applyBest, applyWorst;

	public StockPickEditorMenu(final StockPickView pageView) {
		super(pageView);

		addSeparator();

		applyBest = new EyeMenuItem("Apply Best Choices", this) {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Passes 0 for the best choices; the worst item passes 1.
				String desc = pageView.applyChoices(0);
				desc = "<HTML> <h4> We applied the best choices to your trading model. " + "<hr/> </h4>"
						+ desc + "</HTML>";
				RenderingService.get().report(desc);

			}
		};
		applyBest.setMnemonic('b');

		applyWorst = new EyeMenuItem("Apply Worst Choices", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				String desc = pageView.applyChoices(1);
				desc = "<HTML> <h4> We applied the worst choices to your trading model. "
						+ "<hr/> </h4>" + desc + "</HTML>";
				RenderingService.get().report(desc);
			}
		};
		applyWorst.setMnemonic('w');

	}

	@Override
	public void menuSelected(MenuEvent e) {
		super.menuSelected(e);
		// The current page must be a StockPickPage, and both items follow its hasChoice flag.
		StockPickPage page = (StockPickPage) Env.getPage();
		applyBest.setEnabled(page.hasChoice);
		applyWorst.setEnabled(page.hasChoice);

	}
}
