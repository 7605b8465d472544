/*
 * Smoke test with its own document. get must be called off the Swing event thread, which the
 * assertion checks when assertions are enabled.
 */
package eye.client.service.wizard;

import eye.service.ServiceUtil;

import javax.swing.SwingUtilities;

public class UISmokeTestService extends SmokeTestBase {

	public static UISmokeTestService get(){
		assert !SwingUtilities.isEventDispatchThread();
		return ServiceUtil.requireService(UISmokeTestService.class);
	}
	
	@Override
	protected String getSourceUrl() {
		return "https://docs.google.com/document/d/1CINcVJs4Cllt10A4ZoDiibRY-Bor-Qi0o22uZUyoIsE/edit";
	}

}
