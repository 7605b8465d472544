package eye.vodel.common.screen;

import eye.vodel.Vodel;
import eye.vodel.page.Env;

/**
 * This is merely a container for the crumbs.
 */
public class HeaderVodel extends Vodel {

	public HeaderVodel() {
		setLocal(true);
		setName("header");
	}

	@Override
	protected boolean beginNormalize() {
		// Local is switched off before normalizing so the page's crumbs can be added under the
		// header.
		setLocal(false);// need to get the crumbs into it
		super.beginNormalize();
		add(Env.getPage().crumbs);
		return true;
	}
}
