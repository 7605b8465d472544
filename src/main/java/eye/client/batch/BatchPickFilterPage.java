/*
 * Pick filter page for batch runs that, while configuring, installs a mock auth service for its
 * account, then either configures in server-only mode or first installs the batch rendering
 * service.
 */
package eye.client.batch;

import eye.client.service.stock.MockEqClientAuthService;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.service.ServiceUtil;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

/** special page so we can customize some of our methods */
public class BatchPickFilterPage extends PickFilterPage {

	private String account;
	public boolean useMockUI;

	public BatchPickFilterPage(String account) {
		if (account == null) {
			// A null account falls back to eq_robot.
			account="eq_robot";
		}
		this.account=account;
	}

	// ===================================== meat ==============================================
	
	@Override
	protected void conf(Env env, PageVodel.Mode mode) {
		NavService.IGNORE_BACKTEST_DATA = true;
		ServiceUtil.replaceService(new MockEqClientAuthService(account), false);
		// useMockUI is a public field, so callers set it before conf runs.
		if (useMockUI) {
			super.conf(env, PageVodel.Mode.serverOnly);
		} else {
			ServiceUtil.replaceService(new BatchRenderingService(), false);
			super.conf(env, mode);
		}
	}

}
