/*
 * Drives the guided setup flows for a watchlist. The static entry points follow and importStocks
 * build a WatchlistPage with a wizard mode and navigate to it; when the view later runs its
 * wizard, activate picks a flow by that mode. Finder opens one screener dialog, Segment chains
 * three dialogs across the in and out filter lists, and Monitor opens a ticker list editor. The
 * flows end in callSetup, which calls the view's afterWizard, and cancelling a dialog cancels the
 * wizard.
 */
package eye.swing.pick;

import eye.page.stock.AbstractWiz;
import eye.page.stock.EqWizard;
import eye.page.stock.EyeRef;
import eye.page.stock.FilterSummaryVodel;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.page.stock.RefListVodel;
import eye.page.stock.TickerListVodel;
import eye.page.stock.WatchlistPage;
import eye.service.ServiceEnv;
import eye.swing.EyeAction;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.common.RefListDialog;
import eye.swing.stock.EditorView;
import eye.swing.stock.TickerListView;
import eye.transfer.EyeType;
import eye.util.ExceptionUtil;
import eye.vodel.page.Env;

import java.util.ArrayList;

public class WatchlistWiz extends AbstractWiz<WatchlistView> {

	/**
	 * Label under which the imported stocks watchlist is looked up and named.
	 */
	private static final String IMPORTED_STOCK_LABEL = "Imported:Manual Imports";
	private RefListVodel inFilters;
	private RefListVodel outFilters;
	
	static public void follow() {
		WatchlistPage p = new WatchlistPage();
		p.wizard = EqWizard.Finder;
		NavService.get().goForward(p);
	}
	
	static public void importStocks() {
		
		// The lookup tries the current label first, then the older "Imported Stocks" label, which
		// it renames. Without a node the page keeps a new record, and monitor then treats it as
		// new.
		LoadTreeVodel.LoadNode node = NavService.get().getMyNode(IMPORTED_STOCK_LABEL, EyeType.watchlist);
		if (node == null ) {
			node = NavService.get().getMyNode("Imported Stocks", EyeType.watchlist);
			if (node != null) {
				// Bring in line with new implementation
				node.setLabel(IMPORTED_STOCK_LABEL);
			}
		}
		WatchlistPage page = new WatchlistPage();
		if (node != null) {
			page.setRecord(node.createRef());
		}
		page.wizard = EqWizard.Monitor;
		NavService.get().goForward(page);
	}
	
	@Override
	protected void activate() {
		// Cached here because setupFlags and the dialog chains all use these two lists.
		inFilters = view.vodel.inFilters;
		outFilters = view.vodel.outFilters;
		
		switch (wiz) {
		case Finder:
			followScreener();
			break;
		case Segment:
			segment();
			break;
		case Monitor:
			monitor();
			break;
			default:
			// Any mode other than Finder, Segment or Monitor throws.
			throw ExceptionUtil.throwUnsupported(wiz);
					
		}

		
		
	}
	protected void setupFlags() {
		inFilters.search = "Green Flag|Segment";
		outFilters.search = "Red Flag";
	}
	
	private void callSetup() {
		view.afterWizard();		
	}
	/**
	 * Shows a reference list dialog with a "Next..." button. When the superclass run fails, the
	 * dialog stays open and run returns false. Otherwise it cleans up and either refreshes the
	 * page (next is null) or starts next, which lets dialogs chain.
	 */
	@SuppressWarnings("serial")
	private void dialog(String title, RefListVodel ref, String cat,
			String text, final Runnable next, final boolean singleton ) {
		RefListDialog dialog = new RefListDialog(ref, "Next...", cat, text) {
			
			@Override
			public void  callCancel() {
				super.callCancel();
				cancelWizard();
			}
			
			@Override
			protected boolean onLoad(LoadTreeVodel.LoadNode selected) {
				boolean result = super.onLoad(selected);
				return result;
			}
			
			
			@Override
			protected boolean run() {
				if (! super.run()) {
					return false;
				}
				if (next == null) {
					cleanup();
					S.root.updatePage(false);
				} else {
					cleanup();
					next.run();
				}
				return true;
			}
		};
		// inInit and singleton are set before display so the dialog opens with them; Finder passes
		// singleton true to pick one screener.
		dialog.inInit = true;
		dialog.singleton = singleton;
		dialog.setTitle(title);
		dialog.display();
	}
	private void followScreener() {
		String text = "<HTML><h2> Chose a stock screener to follow.";
		dialog("Chose a stock screener", view.vodel.inFilters, "Featured|Popular", 
				text, ()-> {
					// An empty pick is reported, but setup still runs. Otherwise a screener
					// labelled "Value" names the watchlist "My Value", copies its description and
					// clears the page's wizard mode.
					if (view.vodel.inFilters.size() == 0) {
						ServiceEnv.report("You did not pick a stock screener");
					} else {
						String name = "My " + view.vodel.inFilters.getValue(0).getLabel();
						WatchlistPage page = (WatchlistPage) Env.getPage();
						page.setLabel(name);
						page.summary.labelBox.setValue(name, false);
						page.summary.description.setValue(view.vodel.inFilters.getValue(0).recordDescription, false);
						page.wizard = null;
					}
					callSetup();
						},
				true);
		setupFlags();
	}
	private void monitor() {
		WatchlistPage page = (WatchlistPage) Env.getPage();
		// The label box is set even when the record already exists.
		page.summary.labelBox.setValue(IMPORTED_STOCK_LABEL, false);
	
		if (page.isNewRecord()) {
			page.setLabel(IMPORTED_STOCK_LABEL);
			TickerListVodel whitelist  = (TickerListVodel) Env.require("whitelist");
			TickerListView tickers = (TickerListView) SwingRenderingService.get().renderVodel(whitelist);
			tickers.onCleanup = new EyeAction() {
				
				@Override
				public void act() {
					// The page is saved only if at least one ticker was entered; setup runs either
					// way. The action is flagged removeAfterUse.
					if (page.whitelist.getValue().size() > 0) {
						((EditorView)S.root).savePage();
					}
					callSetup();
				}
			};
			tickers.onCleanup.removeAfterUse = true;
			tickers.showDialog();
		} else {
			callSetup();
		}
		
	}
	
	private void segment() {
		String text = "<HTML><h2> Pick your segment(s)</h2><br/>" +
				"Chose the market segment you wish to focus on";
		// The list's refLabel shows "Market Segments" while the first dialog is built, then the
		// original is restored.
		String orig = inFilters.refLabel;
		inFilters.refLabel = "Market Segments";
		dialog("Pick a market segment", inFilters, "Segment", text, 
				()-> {
					dialog("Add More Criteria", inFilters, "Green Flag", 
							"Now add selection criteria", 
							()-> {
								dialog("Avoidence Criteria", outFilters, 
										"Red Flag|Yellow Flag", 
										"Now add criteria to avoid", 
										()-> callSetup(),
										false);
							},
							false);
				}, 
				false);
		// With exactly one filter, the default name is its string form plus " Research".
		if (inFilters.size() == 1) {
			view.defaultName = inFilters.getValue(0) + " Research";
		}
		inFilters.refLabel = orig;
		setupFlags();
	}

	
}
