/*
 * Represents a global numeric property whose code is the name's text after its last underscore, so
 * Fred_Retro_GDP gets code GDP and label "Fred Retro:GDP". The constructor installs a placeholder
 * tooltip, and isLoading stays true while the description is still that exact string.
 */
package eye.prop;

import eye.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class FredProp extends Prop {
	public static String FRED_EXPLANATION = "Shows values from its <b>published</b> date rather then the time period covered, estimating where needed. <br><br>For example: if on April 15, the Fed anounced that the GDP grew 5% in March, Stockview would only show that 5% rise on April 15. <br><hr> Use <code>Fred_Retro_</code> to get the data for the period covered rather than reported. <hr> Use <code>Fred_Raw_</code> to report only the raw data available with release dates, but that can often lead to incomplete and disjoint data streams.";

	protected static String CUSTOM_TOOLTIP = "<HTML>Custom FRED property. Hover again to get the real description. <br/><br/>";

	public FredProp(String name) {
		setName(name);
		super.setDescription(CUSTOM_TOOLTIP);
		opType = OpType.numOp;
		setLabel("Fred:" + getCode());
		shortLabel = "Fred:" + getCode();
		
		if (isRetro()) {
			setLabel("Fred Retro:" + getCode());
			shortLabel = "Fred Retro:" + getCode();
		}

		becomeGlobal();
	}

	public static Prop getFromPermalink(String url) {
		// URLs containing alfred take the code after '=' and others take it after '/'. The code is
		// then looked up with a Fred_ prefix.
		if (url.contains("alfred")) {
			return PropLookupService.get().getProp("Fred_" + StringUtil.getSuffix(url, "="));
		}

		return PropLookupService.get().getProp("Fred_" + StringUtil.getSuffix(url, "/"));
	}

	public String getCode() {
		String name = getName();
		String code = name.substring(name.lastIndexOf("_") + 1);
		return code;
	}

	public boolean isLoading() {
		// Compares references, so a description with equal text but a different instance counts as
		// loaded.
		return CUSTOM_TOOLTIP == description;
	}

	public boolean isRetro() {
		return StringUtils.containsIgnoreCase(getName(), "Retro_");
	}
}
