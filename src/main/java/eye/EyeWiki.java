package eye;

/** Addresses of the help wiki pages */
public class EyeWiki {

	public static final String WIKI_URL = "https://www.stockapp.example/wiki/";

	/** a link to the overview of all operators, for the generated operators page */
	public static String getOperatorsOverview() {
		return "See the <a href='" + getPage("OperatorsOverview") + "'>operators overview</a> for how operators are combined.";
	}

	public static String getPage(String wikiPage) {
		return EyeConstants.outside(WIKI_URL + wikiPage);
	}

	/** the page whose sorting-table and regex-table give the default sort orders of the tree map */
	public static String getSorting() {
		return getPage("Sorting");
	}

	public static String getSpecialVariables() {
		return getPage("SpecialVariables");
	}
}
