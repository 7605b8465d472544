/*
 * Adds a default tear sheet widget to the base plotting options panel. The widget is limited to
 * tear sheets, titled, shows instructions instead of a description, and sits on its own row before
 * a vertical separator.
 */
package eye.swing.pick;

import eye.page.stock.PickFilterPage;
import eye.swing.strack.RefView;
import eye.swing.widget.MigPanel;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.page.Env;

import net.miginfocom.layout.CC;

public class PickFilterSummaryView extends FilterSummaryView {
	@Override
	protected MigPanel createPlottingOptions() {
		MigPanel wrapper = super.createPlottingOptions();
		PickFilterPage page = (PickFilterPage) Env.getPage();

		RefView view = (RefView) ensureWidget(page.defaultTearSheet);
		view.setFilter("Tear Sheet");
		view.setBorder(new EyeTitledBorder("Default Tear Sheet"));
		view.hideDescription();
		view.showInstructions();
		wrapper.add(view, new CC().grow().newline().gapLeft("20"));
		
		wrapper.addVerticalSep();
		return wrapper;
	}


}
