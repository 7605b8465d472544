/*
 * Lays out a watchlist's summary: an optional Simulator Settings panel docked south, then a
 * blacklist section and a buy section. Each section pairs a filter list with a manual ticker list.
 * Any user edit in either list marks the strategy dirty and then, in a deferred action, updates an
 * unsaved page or saves a saved one. The casts require the current page to be a WatchlistPage and
 * S.root a WatchlistView.
 */
package eye.swing.pick;

import eye.page.stock.EditorPage;
import eye.page.stock.RefListVodel;
import eye.page.stock.TickerListVodel;
import eye.page.stock.WatchSummaryVodel;
import eye.page.stock.WatchlistPage;
import eye.swing.ColorService;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.common.RefListView;
import eye.swing.stock.HasAccountView;
import eye.swing.stock.TickerListView;
import eye.swing.widget.DecorativeLabel;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.GridBagLayout;

import javax.swing.JComponent;

import net.miginfocom.layout.CC;

import org.jdesktop.swingx.VerticalLayout;

public class WatchSummaryView extends FilterSummaryView<WatchSummaryVodel>{
	@Override
	protected void doLayoutSummary() {
		super.doLayoutSummary();
		WatchlistPage page = (WatchlistPage) Env.getPage();
		WatchlistView view = (WatchlistView) S.root;

		if (WatchlistPage.FOLLOW_WITH_SIMULATOR) {
			MigPanel follow = new MigPanel("Simulator Settings");
			follow.add(render(vodel.followWithSim));
				// Only followWithSim saves as soon as it changes; posSize is rendered without that
				// hook.
				HasAccountView.saveOnChange(vodel.followWithSim);
			follow.addSep();
			follow.add(render(vodel.posSize));

			CC childrenCC = new CC().dockSouth().growX().alignX("center");
			children.add(follow, childrenCC);
		}
		// The blacklist section gets red text; the buy section keeps its default colours.
		addSection(view.blacklist, page.blacklist, page.outFilters, ColorService.redText);
		addSection(view.buy, page.whitelist, page.inFilters, null);

	}


	/**
	 * Adds the filter list and the manual list to child side by side, each 40% wide and sharing
	 * one size group so both rows line up.
	 */
	private void addSection(MigPanel child, TickerListVodel manual, RefListVodel filters, Color foreground) {
		EyePanel panel = new EyePanel(new VerticalLayout());
		panel.add(new DecorativeLabel("Stocks"));
		RefListView filter = (RefListView) render(filters);
		if (foreground!=null)
		{
			filter.button.setForeground(foreground);
			filter.updateValues();
		}
		JComponent filterWrapper = new EyePanel(filter);
		filterWrapper.setLayout(new GridBagLayout());
		filterWrapper.setBorder(new EyeTitledBorder(filters.getLabel()));
		child.add(filterWrapper, new CC().width("40%").alignY("top").sizeGroup("align").growY().alignY("center").alignX("center"));
		TickerListView list = (TickerListView) ensureWidget(manual);
		if (foreground!=null)
		{
			list.button.setForeground(foreground);
		}
		// Reacts only to user input on a rendered page. The dirty flag is set immediately, while
		// saving is deferred to a LazyAction.
		ValueChangeEvent.ValueChangeHandler updatePageHandler = e -> {
			EditorPage page = (EditorPage) Env.getPage();
			if (page.isRendered() && e.userInput) {
				page.strategy.setDirty(true);
				new LazyAction() {
					@Override
					public void run() {
						if (e.userInput) {
							// An unsaved page only refreshes through updatePage(false); a saved
							// one saves through the root FilterView.
							if (Env.getPage().isNewRecord())
								S.root.updatePage(false);
							else {
								FilterView view = ((FilterView) S.root);
								view.savePage();
							}
						}
					}
				};
			}
			
			
		};		
		// One shared handler, so edits to the manual list and to the filters behave the same way.
		manual.addValueChangeHandler(updatePageHandler);
		filters.addValueChangeHandler(updatePageHandler);
		EyeTitledBorder border = new EyeTitledBorder(manual.getLabel());
		list.setBorder(border);
		child.add(list, new CC().width("40%").alignY("top").sizeGroup("align").growY().alignY("center").alignX("center"));
	}
}
