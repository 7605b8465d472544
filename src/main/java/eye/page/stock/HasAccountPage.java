/*
 * Base for pages whose record belongs to an account. createVodel builds the summary, an account
 * text box, a security-note field and a breadcrumb back to the holding page; conf picks the mock
 * or real auth service by whether a UI is used. onLoadRecord sets browsing when the record's owner
 * differs from the logged-in account, which getTitle and subclasses read. doRun wraps the
 * inherited run: a login failure leads to the login page, and other errors either rethrow in tests
 * or lead the user home or out.
 */
package eye.page.stock;

import eye.EyeInfo;
import eye.EyeOptions;
import eye.client.service.stock.EqClientAuthService;
import eye.client.service.stock.MockEqClientAuthService;
import eye.page.SwingPage;
import eye.service.AuthService;
import eye.service.ConnectionService;
import eye.service.ServiceUtil;
import eye.swing.SwingRenderingService;
import eye.transfer.FetchService;
import eye.util.ExceptionUtil;
import eye.util.LoginEx;
import eye.util.logging.Log;
import eye.vodel.common.StringVodel;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.common.screen.PageLinkVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.RenderingService;
import eye.vodel.term.PageSummaryVodel;

/**
 * A page whose record is owned by an account
 *
 */
public abstract class HasAccountPage<GSummary extends PageSummaryVodel> extends SwingPage	 {

	/**
	* who owns this...
	*/
	private StringVodel recordAccount;
	
	/**
	 * May be null when a subclass creates no summary.
	 */
	public GSummary summary;
	public EqWizard wizard;
	public SecNoteVodel secNote;
	
	public HasAccountPage() {
		setLabel("New");
	}

	/**
	 * marks the NavService as stale. It will be updated at the first convenient
	 * moment
	 */
	public void accountNeedsReload() {
		// Does nothing until the NavService is ready; otherwise the home page is flagged to update
		// on reload.
		if (ServiceUtil.isReady(NavService.class)) {
			NavService.get().getHome().updateOnReload = true;
		}
	}

	@Override
	public void doRestore() {
		super.doRestore();
		NavService.get().maybeUpdate();
	}

	public void doUpdateChildPage(HasAccountPage page) {
		
	}
	
	@Override
	public String getLabel() {
		String myLabel = super.getLabel();
		// The summary's label box is read only when the inherited label is null.
		if (myLabel == null && summary != null && summary.labelBox != null) {
			myLabel = summary.labelBox.getValue();
		} else {
			myLabel = super.getLabel();
		}
		return myLabel;
	}

	public String getOwnerAccount() {
		return recordAccount.getValue();
	}

	@Override
	public String getTitle() {
		// Browse mode takes precedence over the super-admin prefix.
		if (browsing) {
			return "<HTML>" + "<B>Browse" + "</b> " + super.getTitle() + "</HTML>";
		}
		if (AuthService.get().superAdminMode) {
			return "<HTML><B>Super Admin </b> " + super.getTitle() + "</HTML>";

		}
		return super.getTitle();
	}

	public boolean isHomeFor(PageVodel vodel) {
		return false;
	}

	@Override
	public void onLoadRecord() {
		// The account check below needs the auth service loaded with the user's own account.
		assert EqClientAuthService.get().isReady();
		assert EqClientAuthService.get().myAccount != null : EqClientAuthService.get().hashCode() + " Auth service instance must load my acount";

		EqClientAuthService authService = EqClientAuthService.get();
		assert recordAccount.getValue() != null;
		assert authService.myAccount != null;
		// browsing when the record belongs to another account, unless super admin
		browsing = !recordAccount.getValue().equals(authService.myAccount.recordName) 
				&& !authService.superAdminMode;
		super.onLoadRecord();

	}

	/** tricky. we have to make sure we stay in the proper wizard; */
	@Override
	public final HasAccountPage reload(boolean clearServices) {
		// The reloaded page keeps this page's wizard.
		HasAccountPage reload = (HasAccountPage) super.reload(clearServices);
		reload.wizard = wizard;
		return reload;
	}

	public void setRecordAccount(String account) {
		// recordAccount exists only after configureAccount has run in createVodel.
		recordAccount.setValue(account, false);
	}

	public boolean shouldSave() {
		return true;
	}


	// **************************** init ******************************
	

	@Override
	protected void conf(Env env, PageVodel.Mode mode) {
		super.conf(env, mode);
		// without a UI (testing) we use a fake authentication service
        if (!mode.useUi) {
        		env.ensureService(MockEqClientAuthService.class);
        } else {
        		env.ensureService(EqClientAuthService.class);
        }

		env.ensureService(FetchService.class);
		env.ensureService(NavService.class);
	}


	protected void configureAccount() {
		recordAccount = add(new TextBoxVodel("recordAccount"));
	}

	/**
	 * by default, child classes sometimes do not set a summary
	 */
	protected abstract GSummary createSummary();

	@Override
	protected void createVodel() {
		// The summary comes first because fixBreadcrumbs and onNewRecord read it; configureAccount
		// must run before any call touching recordAccount.
		summary = createSummary();
		if (summary != null) {
			add(summary);
		}
		configureAccount();
		secNote = add(new SecNoteVodel());
		fixBreadcrumbs();
		
	}

	@Override
	protected void doRun() {

		// A LoginEx logs the user out and shows the login page carrying that exception.
		try {
			assert !isRendered();
			assert isLive();
			super.doRun();
		} catch (LoginEx ex) {
			Env.get().logOut(true);
			LoginPage log = new LoginPage();
			log.loginException = ex;
			log.run();
		}

		catch (Throwable ex) {
			// In tests errors are rethrown; otherwise the error is logged.
			if (EyeInfo.TESTING) {
				throw ExceptionUtil.wrap(ex);
			} else {
				Log.severe(ex);
				/**
				 * Try to return to a home page. Log out the user if they
				 * refuse.
				 */
				if (EyeOptions.LOG_OUT_ON_ERROR
						|| !ConnectionService.get().isLocalHost()) {
					// When logging out on error is set, or the server is not local, the user is
					// asked to log in again.
					RenderingService.get().emergencyReport(
							"Sorry, we ran into an odd situation, "
									+ "so please login again");
					Env.get().logOut(true);
					LoginPage log = new LoginPage();
					log.run();
				} else {
					SwingRenderingService.get().emergencyReport(ex);
					// The flag stays true while the page is killed and the user is sent home, so
					// an error raised on that path takes the log-out branch; it is reset
					// afterwards.
					EyeOptions.LOG_OUT_ON_ERROR = true;
					Env.get().killPage();
					NavService.get().goHome();
					EyeOptions.LOG_OUT_ON_ERROR = false;
				}
			}
		}
	}
	
	protected void fixBreadcrumbs() {
		// Only a page with no breadcrumbs, and not a HoldingPage itself, gets a link to a
		// HoldingPage, labelled with the user's account label when known.
		if (crumbs.getChildCount() == 0 && !(this instanceof HoldingPage)) {
			HoldingPage p = new HoldingPage(); 
			if (EqClientAuthService.get() != null && EqClientAuthService.get().myAccount != null) {
				if (EqClientAuthService.get().myAccount.recordLabel != null) {
					p.setLabel(EqClientAuthService.get().myAccount.recordLabel);
				}
			}
			crumbs.add(new PageLinkVodel(p));
		}
	}
	
	@Override
	protected void onNewRecord() {
		// The label box starts from getLabel, such as "New", and the record owner becomes the
		// logged-in user name.
		if (summary != null) {
			summary.labelBox.setValue(getLabel(), false);
		}
		recordAccount.setValue(AuthService.get().getUserName(), false);
	}

}
