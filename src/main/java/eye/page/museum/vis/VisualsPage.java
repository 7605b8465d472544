/*
 * Base for gallery pages that show widgets on their own. It swaps in mock auth, connection and
 * data services before the normal configuration runs.
 */
package eye.page.museum.vis;

import eye.client.service.stock.MockEqClientAuthService;
import eye.page.SwingPage;
import eye.service.MockConnectionService;
import eye.transfer.EyeType;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.MockDataService;

public abstract class VisualsPage extends SwingPage {

	/**
	 * Running main always opens the text-box gallery, which doConfigure also assigns again.
	 */
	public static PageVodel page = new VisualsForTextBoxPage();

	public static void main(String... args) {
		page.run();
	}

	public VisualsPage() {
		setName(getClass().getSimpleName());
		// The class name gives both the name and the label. For example, VisualsForTextBoxPage
		// gets the label "TextBoxPage".
		setLabel(getClass().getSimpleName().replace("VisualsFor", ""));
	}

	/** the gallery shows widgets only: it runs without a server */
	@Override
	protected void conf(Env env, Mode mode) {
		env.ensureService(MockEqClientAuthService.class);
		env.ensureService(MockConnectionService.class);
		env.ensureService(MockDataService.class);
		super.conf(env, mode);
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.visuals;
	}

	@Override
	protected void doConfigure() {
		page = new VisualsForTextBoxPage();
	}
}
