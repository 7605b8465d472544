/*
 * Builds the "Results" menu: a Refresh item bound to Ctrl+R, an empty customize hook for
 * subclasses and, on watchlist, pick filter and strack pages only, Backwards and Forward items on
 * F3 and F4. Each range item calls moveRange with -1 or +1. moveRange picks the date range to move
 * from the current page type and its open views, or reports that range navigation is not
 * supported.
 */
package eye.swing.stock;

import eye.page.stock.PickFilterPage;
import eye.page.stock.PickMapVodel;
import eye.page.stock.StrackPage;
import eye.page.stock.WatchlistPage;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.menu.EyeMenuItem;
import eye.swing.pick.WatchlistView;
import eye.transfer.EyeType;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.awt.event.ActionEvent;

/**
 * The menu named "Results" for views that have results.
 */

public class ResultsMenu extends HasAccountMenu {
	
	public ResultsMenu(HasAccountView pageView, EyeType dataType) {
		super("Results");
		createRefresh();
		customize();
		PageVodel page = Env.getPage();
		// The page type is checked once when the menu is built, so range items are added only if
		// the page was one of these three at that time.
		if (page instanceof WatchlistPage || page instanceof PickFilterPage || page instanceof StrackPage) {
			hookupRange();
		}
	}

	public void hookupRange() {
		addMinorSeparator();
		
		new EyeMenuItem("< Backwards", "F3", this) { 
			public void actionPerformed(ActionEvent arg0) { 
				moveRange(-1);
			}
		};
		
		new EyeMenuItem("Forward >", "F4", this) { 
			public void actionPerformed(ActionEvent arg0) { 
				moveRange(1);
			}
		};
	}

	protected void createRefresh() {
		// Asks the owning page view to refresh its results.
		new EyeMenuItem("Refresh (GO)", "control R", this) { 
			public void actionPerformed(ActionEvent arg0) { 
				getPageView().refreshResults();
			}
		};
	}

	protected void customize() { 
		
	}
	
	/**
	 * interval is the step count passed on to moveInterval: -1 from Backwards, +1 from Forward.
	 */
	private void moveRange(int interval) {
		if (Env.getPage() instanceof StrackPage) {
			StrackPage page = (StrackPage) Env.getPage();		
			page.viewGraph.range.moveInterval(interval);	
		} else if (Env.getPage() instanceof WatchlistPage) {
			WatchlistPage page = (WatchlistPage) Env.getPage();
			// On a watchlist the root view must be a WatchlistView, and the chart range moves only
			// while its backtest is present.
			WatchlistView view= (WatchlistView) S.root;
			if (view.backtest.isPresent()) {
				page.backtest.chart.range.moveInterval(interval);				
			} else {
				SwingRenderingService.get().report("Must have a backtest to navigate through time");
			}
		} else if (Env.getPage() instanceof PickFilterPage) {
			PickFilterPage page = (PickFilterPage) Env.getPage();
			// A pick filter page moves the backtest chart while the Backtest dock is showing, and
			// otherwise moves the ticker map's own range.
			if (S.docker.isShowing(EyeDock.Type.Backtest)) {
				page.backtest.chart.range.moveInterval(interval);				
			} else {
				PickMapVodel tickers = (PickMapVodel) page.tickers;
				tickers.range.moveInterval(interval);
			}
		} else {
			SwingRenderingService.get().report("Range Navigation not supported for " + Env.getPage());
		}
	}
	
}
