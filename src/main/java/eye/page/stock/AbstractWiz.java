/*
 * Base for wizard steps that keeps the view and the EqWizard given to activate, then hands control
 * to the subclass hook.
 */
package eye.page.stock;

import eye.swing.PageView;
import eye.vodel.page.Env;

public abstract class AbstractWiz<GPageView extends PageView> {
	public GPageView view;
	public EqWizard wiz;

	public final void activate(GPageView view, EqWizard wiz) {
		this.view = view;
		this.wiz = wiz;
		activate();
	}

	/**
	 * Cancelling goes back one crumb on the current page.
	 */
	public void cancelWizard() {
		Env.getPage().crumbs.goBack();
	}

	protected abstract void activate();

}
