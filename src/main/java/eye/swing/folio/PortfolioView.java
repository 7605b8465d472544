/*
 * Page view for a portfolio, built on the filter view, with no backtest button, save button or
 * backtest menu item. Before data arrives it shows a Calculating panel in the overview frame. Once
 * data renders, it docks the trade orders table north under Trades and, after a short delay,
 * brings the Positions frame forward. Updating saves a dirty strategy in a background worker
 * before reloading, and requestLazyUpdate lets the map popup's exit dialog trigger a deferred
 * reload. After render, brokerage users are connected to the brokerage service.
 */
package eye.swing.folio;

import eye.client.service.stock.ClientPositionService;
import eye.client.service.stock.EqClientAuthService;
import eye.page.folio.PortfolioDataService;
import eye.page.folio.PortfolioPage;
import eye.service.ServiceEnv;
import eye.service.integration.BrokerageService;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.PageWorker;
import eye.swing.S;
import eye.swing.common.table.TableView;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeMenu;
import eye.swing.pick.FilterView;
import eye.swing.stock.EditorMenu;
import eye.swing.stock.ResultsMenu;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeType;
import eye.util.ExceptionUtil;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;
import eye.vodel.term.StrategyVodel;

import java.awt.Container;
import java.util.Date;

import javax.swing.JLabel;

public class PortfolioView extends FilterView<PortfolioPage> {


	EyeDock tradeDock;

	@Override
	public void addMenuBarItems(EqMenuBar menuBar) {
		EyeMenu insertMenu = new EditorMenu(this);
		menuBar.add(insertMenu);

		menuBar.add(new ResultsMenu(this, EyeType.portfolio));
	}

	@Override
	protected EyeButton createBacktestButton() {
		// No backtest button for portfolios; the empty override below likewise adds no backtest
		// menu item, and createSaveButton returns null for save.
		return null;
	}

	@Override
	protected void createBacktestMenuItem(EqMenuBar menuBar) {
	}

	@Override
	protected EyeButton createSaveButton() {
		return null;
	}

	@Override
	protected void doAfterRender() {
		if (EqClientAuthService.get().isBrokerageAccount) {
			BrokerageService.get().ensureConnect();
		}

	}

	@Override
	protected void doRenderBeforeData() {
		super.doRenderBeforeData();
		
		// The loading panel replaces the overview content, without a scroller, and the frame is
		// brought up so progress shows at once; a lazy refresh then repaints.
		overview.setContentPane(createLoadingPanel());
		overview.removeScroller();
			
		S.docker.showFrame(overview);
					
		new LazyAction() {		
			@Override
			public void run() {	
				S.refresh();
			}	
		};			
	}

	@Override
	protected void doRenderWithData() {

		super.doRenderWithData();

		createOrders();

		// Runs after a 100 delay, once the new docks exist, and only brings Positions forward if
		// that frame has been created.
		new LazyAction(100) {		
			@Override
			public void run() {						
				if (S.docker.mgr.getFrame("Positions")!=null) {
					S.docker.showFrame("Positions");
				}
			}
		};
	}

	@Override
	protected boolean isLabelNeeded() {
		return false;
	}

	@Override
	protected void waitingFor() {
		super.waitingFor();
		
		// After the parent's wait steps, also calls ready on the client position service.
		ClientPositionService.get().ready();
	}

	@Override
	public void refreshResults() {
		updatePage(true);
	}

	/**
	 * Defers vodel.reload(false) to a LazyAction, so callers such as the popup's exit dialog
	 * return before the reload runs.
	 */
	public void requestLazyUpdate() {
		new LazyAction() {
			@Override
			public void run() {
				vodel.reload(false);				
			}
		};
	}

	@Override
	public void updateAsOf(Date asOf) {
		// As-of dates are not supported for portfolios; every call throws.
		throw ExceptionUtil.throwUnsupported();		
	}

	@Override
	public void updatePage(boolean force) {
		StrategyVodel strat = getVodel().strategy;
		// A dirty strategy is saved through the data service off the event thread, and reload runs
		// in done only after the save finishes; a clean strategy reloads at once.
		if (strat.isDirty()) {

			new PageWorker() {
				@Override
				protected void doInBackground() {
					PortfolioDataService vodel = (PortfolioDataService) Env.getDataService();
					vodel.save();			
				}					

				@Override
				protected void done() {
					PortfolioView.this.reload(false);
				}				
			};
		} else {
			reload(false);
		}
	}

	private Container createLoadingPanel() {
		JLabel waiting = new JLabel("Calculating...");
		waiting.setHorizontalTextPosition(JLabel.LEADING);
		waiting.setIcon(ImageUtil.getIcon("loading.gif"));
		waiting.setHorizontalAlignment(JLabel.CENTER);

		return new EyePanel(waiting);
	}

	private void createOrders() {
		
		// With no orders table nothing is docked; the log message tells a dead page apart from a
		// live one that got no trades.
		if (vodel.orders.getTable() == null) {
			if (vodel.isDead()) {
				Log.severe("Why are we rendering a dead page?");
			} else {
				Log.severe("Why did we not get any trades?");
			}
			
			return;
		}
		
		// Any failure while docking or rendering the trades table is logged and reported rather
		// than thrown, so the rest of the render goes on.
		try {
			tradeDock = S.docker.north("Trades", "portfolio");
			TableView tableView = (TableView) render(vodel.orders);

			tradeDock.setContentPane(tableView);

			tradeDock.removeScroller();

		} catch (Throwable e) {
			Log.severe(e);
			ServiceEnv.report(e);
		}

	}

}
