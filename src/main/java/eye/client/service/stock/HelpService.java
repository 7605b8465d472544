package eye.client.service.stock;

import eye.EyeWiki;
import eye.service.EyeService;
import eye.service.ServiceUtil;

/**
 * Finds the help page for a help key (a dock's help key, or a topic such as "IB").
 */
public class HelpService extends EyeService {

	public static final String HOME = "Help";

	public HelpService() {
		setGlobalService(true);
	}

	public static HelpService get() {
		return ServiceUtil.requireService(HelpService.class);
	}

	/** the wiki page of the key; the help home page when key is null */
	public String getHelpUrl(String key) {
		return EyeWiki.getPage(key == null ? HOME : key.replace(' ', '_'));
	}

	@Override
	protected void init() {
	}
}
