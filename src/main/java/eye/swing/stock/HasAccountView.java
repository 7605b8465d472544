/*
 * Base view for pages tied to a user account. It supplies the shared toolbar, the explorer dock,
 * and save, update, load and delete actions that act on Env's current page and data service.
 * Rendering first creates the explorer dock, then fills it lazily with the navigation tree once
 * NavService is ready. Navigation readiness is started in waitingFor and checked in
 * isAllDataReady, unless the page failed to load. Saves and updates are gated by shouldStart and
 * run through doWaitingForServer workers.
 */
package eye.swing.stock;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.EyeRef;
import eye.page.stock.HasAccountPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.LoginPage;
import eye.page.stock.NavService;
import eye.page.stock.PublishMenu;
import eye.service.stock.TickerService;
import eye.swing.EyeButton;
import eye.swing.LazyAction;
import eye.swing.PageView;
import eye.swing.RunningWorker;
import eye.swing.S;
import eye.swing.ServerWorker;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.swing.menu.EyePopupMenu;
import eye.swing.strack.EyeToolBar;
import eye.transfer.EyeType;
import eye.transfer.HttpConnectionService;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.util.swing.ImageUtil;
import eye.vodel.FieldVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public abstract class HasAccountView<GPage extends HasAccountPage> extends PageView<GPage> {


	/**
	 * Logs out first, then submits a task that waits 100 ms and opens a new login page. If the
	 * sleep is interrupted, the interruption is ignored and the login page still opens.
	 */
	public static void logout() {
		Env.get().logOut(true);
		Runnable r = () -> {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {

				}
				LoginPage p = new LoginPage();
				p.run();
			

		};
		Env.submit(r);
	}

	/**
	 * Each given field saves the root view's page on every value change, so one edit causes one
	 * save.
	 */
	public static void saveOnChange(FieldVodel ...vodels){
		for(FieldVodel field: vodels){
			field.addValueChangeHandler(e->{
				HasAccountView v = (HasAccountView) S.root;
				v.savePage();
			});
		}
	}

	@Override
	public void addMenuBarItems(EqMenuBar menuBar) {
		menuBar.add(new PublishMenu());		
	}

	@Override
	public final void addToolBar(EyeToolBar bookEnd){
		customizeToolBar(bookEnd);
		bookEnd.add(createHelpButton());
		bookEnd.add(createLogOutButton());
		super.addToolBar(bookEnd);
	}

	public void createDeleteMenuItem(EyeFileMenu eyeFileMenu) {
		new EyeMenuItem("Delete ", eyeFileMenu) {

			@Override
			public void actionPerformed(ActionEvent event) {
				deletePage();
			}
		};

	}

	public EditorPublisher createExporter() {
		return new EditorPublisher();
	}

	public void customizeToolBar(EyeToolBar bookEnd) {
		bookEnd.split();
		bookEnd.add(createRefreshButton());
		bookEnd.add(createSaveButton());
	}

	public final void deletePage() {
		// Browsed pages cannot be deleted from here.
		if(Env.getPage().browsing){
			SwingRenderingService.get().report("You cannot delete this page");
			return;
		}
		if (SwingRenderingService.get().confirmDialog("Boo hoo", "Are you sure you want to delete me?")) {
			// The flag is set just before delete, which is called directly from this handler
			// rather than from a worker.
			HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
			Env.getDataService().delete();
		}
	}

	public void goForward(EyeRef ref) {
		NavService.get().goForward(ref);
	}


	@Override
	public void launch(String command) {
		new AccountLauncher().launch(command);
	}
 
	public void loadPage() {
		// Uses the record type of this view's page.
		loadPage(((HasAccountPage)vodel).getRecordType());
	}

	public void loadPage(final EyeType dataType) {		
		new PageLoadDialog(dataType){

			@Override
			protected boolean onLoad(final LoadTreeVodel.LoadNode selected) {
				doWaitingForServer(new ServerWorker() {
					@Override
					protected void doInBackground() {
						PageVodel page = Env.getPage();
						page.load(selected.id);
					}

					@Override
					protected void done() {

					}					
				});
				return true;
			}
		}.display();
	}

	public void refreshResults() {
		getPageView().updatePage(true);
	}

	public void savePage() {
		// Saves always pass true to the start check, while updatePage passes the caller's force
		// flag.
		if(shouldStart(true)){
			doWaitingForServer(new RunningWorker(() -> {
					HasAccountDataService service = (HasAccountDataService) Env.getDataService();
					service.save();
			}));			
		}
	}

	@Override
	public void updatePage(boolean force) {
		if(shouldStart(force)){
			doWaitingForServer(new ServerWorker() {
				@Override
				protected void doInBackground() {
					HasAccountDataService service = (HasAccountDataService) Env.getDataService();

					Log.config("Startuping update", "server.update");
			  
					service.update(realWorker);
				}				
			});
		}
	}

	protected EyeButton createLogOutButton() {
		ImageIcon logOut = ImageUtil.getScaledIcon("lib/images/Log-Out-icon.png", 20, 20);
		EyeButton refresh = new EyeButton(logOut,"Log Out") {
			@Override
			public void actionPerformed(ActionEvent e) {
				logout();
			}
		};
		return refresh;
	}

	protected EyeButton createRefreshButton() {
		EyeButton refresh = new EyeButton() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updatePage(true);
			}
		};
		ImageIcon refreshIcon = ImageUtil.getScaledIcon("lib/images/run-icon.png", 40, 40);
		refresh.setToolTipText("Refresh results (Ctrl-R)");
		refresh.setIcon(refreshIcon);
		refresh.setBorder(null);
		return refresh;
	}

	protected EyeButton createSaveButton() {
		EyeButton refresh = new EyeButton() {
			@Override
			public void actionPerformed(ActionEvent e) {
				savePage();
			}
		};
		ImageIcon refreshIcon = ImageUtil.getScaledIcon("Save-icon.png", 20, 20);
		refresh.setToolTipText("Save (Ctrl S)");
		refresh.setIcon(refreshIcon );
		return refresh;
	}

	@Override
	protected void doRenderBeforeData() {
		S.root.home = S.docker.west("Explorer", "explorer", null, Sizes.getFrameWidth(.9, 800));
		S.root.home.removeScroller();
	}

	@Override
	protected void doRenderWithData() {
		createHome();
	}

	@Override
	protected boolean isAllDataReady() {
		// A page that failed to load counts as ready without waiting for navigation, because
		// waitingFor never starts it in that case.
		return super.isAllDataReady() && 
				(((HasAccountPage)vodel).errorOnLoad || NavService.get().isReady());
	}

	
	

	@Override
	protected void waitingFor() {
		super.waitingFor();
		if(!((HasAccountPage)vodel).errorOnLoad){
			NavService.get().ready();
		}
		// Ticker setup starts even when the page failed to load.
		TickerService.get().eagerSetup();
	}




	private EyeButton createHelpButton() {
		EyeButton button = new EyeButton() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A click shows help through a lazy action, while holding the button down opens
				// the pulldown built below.
				new LazyAction() {

					@Override
					public void run() {
						S.docker.showHelp();
					}
				};
			}
		};

		EyePopupMenu help = new EyePopupMenu();
		
		EyeMenu quickstarts = new EyeMenu("Quick Start");
		quickstartLaunch(quickstarts, "Stock Screeners", "StockScreenerQuickStartOverview");
		quickstartLaunch(quickstarts, "Watchlists", "WatchlistQuickStartOverview");
		quickstartLaunch(quickstarts, "Trading Models", "TradingModelsQuickStartOverview");
		quickstartLaunch(quickstarts, "Formulas", "FormulaQuickStartOverview");

		
		help.add(quickstarts);
		
		help.add(new EyeMenuItem("Videos"){
			@Override
			public void actionPerformed(ActionEvent e) {
				BrowserUtil.launch("https://www.youtube.com/playlist?list=PLAYLIST_ID");
			}				
		}
		);
		
		button.setPulldown(help);
		ImageIcon icon = ImageUtil.getScaledIcon("info.png", 20, 20);
		button.setToolTipText("<HTML>Help (F1)<br><i> Hold down for more options");
		button.setIcon(icon);

		return button;
	}

	private void createHome() {
		if(! ((HasAccountPage)vodel).errorOnLoad){
			// Skipped when the page failed to load, which leaves the explorer dock without its
			// navigation tree.
			S.root.home.setDelayedContent(() -> {
				// The content is built only when the dock first needs it, and is then deferred
				// again until the navigation service runs its pending actions. The asserts require
				// the event thread, a ready service and at least one ref.
				NavService.get().addPending(() -> {
					assert SwingUtilities.isEventDispatchThread();
					assert NavService.get().isReady();
					assert NavService.get().refs.size()>0;
					NavTreeView view = (NavTreeView) ensureWidget(NavService.get().ensureHome());
					// Keeps the explorer out of exports and sends focus to its search field by
					// default.
					S.root.home.includedInExport = false;
					S.root.home.setContentPane(view);
					S.root.home.defaultFocus= ()->{
						return view.searchBox.getTextField();						
					};
				});
			 
			});
		}
	}

	private void quickstartLaunch(EyeMenu quickstarts, String name, final String url) {
		new EyeMenuItem(name, quickstarts) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Each quick-start item opens its named wiki page in the browser.
				BrowserUtil.launchWiki(url);
			}				
		};
	}
}
