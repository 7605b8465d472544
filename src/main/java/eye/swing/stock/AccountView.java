/*
 * Shows the account page. Before data arrives it opens a centered "Account" dock. Once data is
 * rendered, it starts a server update and fills the dock with the summary view, adding the admin
 * panel for admin accounts. After rendering, a successful load starts the ticker and property
 * lookup services in the background. The File menu it adds has no new, save or delete entries.
 */
package eye.swing.stock;

import com.jidesoft.docking.DockableFrame;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.AccountPage;
import eye.page.stock.AccountSummaryVodel;
import eye.page.stock.NavService;
import eye.prop.PropLookupService;
import eye.service.AuthService;
import eye.service.stock.TickerService;
import eye.swing.EyeButton;
import eye.swing.EyeWorker;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.ServerWorker;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeMenu;
import eye.transfer.EyeType;
import eye.vodel.page.Env;

public class AccountView extends HasAccountView<AccountPage> {
	DockableFrame summary;

	@Override
	public void updatePage(boolean async) {
		// The update runs only when shouldStart allows it. The worker refreshes the account data
		// service and then asks navigation to update if needed. Its done step does nothing.
		if (shouldStart(true)) {
		doWaitingForServer(new ServerWorker() {

			@Override
			protected void doInBackground() {
				HasAccountDataService service = (HasAccountDataService) Env.getDataService();
				service.update(realWorker, null, null);
				NavService.get().maybeUpdate();
			}

			@Override
			protected void done() {

			} });
		}
		
		
	}

	@Override
	protected void doAfterRender() {
		assert !Env.getPage().errorOnLoad;
		super.doAfterRender();
		
		// The warm-ups are skipped when the page failed to load. The property lookup is deferred
		// through a LazyAction so it does not compete with the ticker startup.
		if (!vodel.errorOnLoad) {
		new EyeWorker() {

			@Override
			protected void doInBackground() {
				// don't expect anything, but try to bring this online soon
				TickerService.get();
			}

			@Override
			protected void done() {
				assert !Env.getPage().errorOnLoad;
			}}.execute();
			
		new LazyAction(3000) {

			@Override
			public void run() {
				PropLookupService.get();
				
			}
		};
		
		
		
		}
		
	}
	
	@Override
	protected void doRenderBeforeData() {
		super.doRenderBeforeData();
		assert !vodel.isNewRecord();
		// The dock is created here and filled in doRenderWithData, so this step must run first or
		// summary is still null there.
		summary = S.docker.center("Account", null, null);
		}
		
	
	@Override
	protected EyeButton createSaveButton() {
		// Returning null means there is no save button. Summary fields save themselves on change.
		return null;
	}
	
	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		// The server update starts before the summary is rendered into the dock.
		updatePage(true);
		summary.setContentPane(renderChild(vodel.summary));
		if (AuthService.get().adminAccount) {
			renderChild(((AccountSummaryVodel) vodel.summary).admin);
		}
	}

	@Override
	public void addMenuBarItems(EqMenuBar menuBar) {
		EyeMenu menu = new EyeFileMenu(this, EyeType.account) {

			@Override protected void createDelete() { }
			@Override protected void createNew() { }
			@Override protected void createSave() { }  }; // can only edit name, for which we have direct interface
		menuBar.add(menu);
		
		super.addMenuBarItems(menuBar);
	}


}
