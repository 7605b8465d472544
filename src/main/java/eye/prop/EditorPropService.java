/*
 * Builds and looks up the property catalogue used by the editor. init calls setupConstants, loads
 * a field table and has the subclass's create build the global "This" entity. It then adds
 * built-in calendar props and a wildcard Undefined prop and stores the entity with setThis. Ticker
 * checks in createEntity and suffix checks in isAuto read state that setupConstants fills, so init
 * must run before either is called. formatDescription expands macros in row descriptions, and
 * getOverview flattens the This entity into top-level categories and uncategorised props.
 */
package eye.prop;

import eye.data.stock.StockData;
import eye.transfer.EyeTable;
import eye.transfer.TsvLoader;
import eye.util.DataEntryException;
import eye.util.NamedObject;
import eye.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class EditorPropService extends PropLookupService {
	public static final boolean LOAD_AAII = false;
	/**
	 * Static and compiled by setupConstants, so matchesTicker throws NullPointerException until
	 * that has run. It accepts all-letter names or B plus one digit: "SPY" and "B7" pass, but
	 * "BRK.B" fails.
	 */
	private static Pattern TICKER_PATTERN;
	protected EyeTable fieldTable;
	public boolean useAuto;
	/**
	 * Keys are regular expressions, since formatDescription passes them to replaceAll.
	 */
	private final Map<String, String> textMacro = new HashMap<>();
	protected final Map<String, String> globalCats = new HashMap<>();
	/**
	 * Together with yearMapping this becomes autoSuffixes. 1Q and 1Y are absent, so isAuto is
	 * false for them.
	 */
	private final String[] qsMapping = "2Q 3Q 4Q 5Q 6Q 7Q 8Q".split(" ");
	private final String[] yearMapping = "2Y 3Y 4Y 5Y 6Y 7Y 8Y".split(" ");
	private ArrayList<String> autoSuffixes;

	public EditorPropService() {
		useLazyInit = true;
	}


	public static boolean matchesTicker(String propName) {

		propName = propName.toUpperCase();
		return TICKER_PATTERN.matcher(propName).matches();
	}

	public PropMap createEntity(String entityName, boolean global) {
		// Only non-global names are uppercased, validated and given an owner; global names keep
		// their case.
		if (!global) {
			entityName = entityName.toUpperCase();
			if (!matchesTicker(entityName)) {
				throw new DataEntryException(entityName + " is not a valid security ticker");
			}
		}

		PropMap entity = new PropMap<>();
		if (!global) {
			entity.setOwner(entityName);
		}
		entity.setName(entityName);

		return entity;
	}


	public String formatDescription(String catDescription) {
		if (catDescription == null || catDescription.trim().length() == 0) {
			return "No Description Available";
		}
		catDescription = StringUtil.removeExcelFormatting(catDescription);

		// The macro loop only runs when the text contains '#', as the #LAG# key does.
		if (catDescription.contains("#")) {
			for (Map.Entry<String, String> e : textMacro.entrySet()) {
				catDescription = catDescription.replaceAll(e.getKey(), e.getValue());
			}
		}
		return catDescription;
	}

	/** returns the overview of all props and cats which do not have a parent cat */
	public List<NamedObject> getOverview() {
		// Hidden props are skipped. Each category is added once, at the spot of its first visible
		// member in alphabetical order, and props without a category are added directly.
		List<NamedObject> overview = new ArrayList<>();
		HashSet<Prop.PropCat> cats = new HashSet<>();
		for (Prop p : getThisEntity().allProps.getAlphabeticalList()) {
			if (p.isHidden()) {
				continue;
			}
			if (p.category != null) {
				if (cats.contains(p.category)) {
					continue;
				} else {
					overview.add(p.category);
					cats.add(p.category);
				}
			} else {
				overview.add(p);
			}
		}
		return overview;

	}

	public Prop.PropCat getPropCat(String key) {
		return getThisEntity().cats.get(key);
	}

	public Prop getQuandlFromPermalink(String url) {
		// Cuts the label from the first dash after the last slash, then swaps the data URL prefix
		// for "Qd_" and slashes for dots. A link ending in data/ABC/DEF-label therefore looks up
		// Qd_ABC.DEF.
		int labelStart = url.indexOf("-", url.lastIndexOf("/"));
		String code = url;
		if (labelStart > 0) {
			code = url.substring(0, labelStart);
		}
		code = code.replace("https://www.quandl.com/data/", "Qd_");
		code = code.replace("/", ".");
		Prop p = get().getProp(code);

		return p;

	}

	/**
	 * Uses the text after the last underscore. EPS_3Q is auto, while EPS_1Q and names without an
	 * underscore are not.
	 */
	public final boolean isAuto(String entityName) {
		// TODO this could be faster if we broke the Props into maps by entity
		// and suffix...
		int end = entityName.lastIndexOf("_");
		if (end == -1) {
			return false;
		}
		String suffix = entityName.substring(end + 1);
		if (autoSuffixes.contains(suffix)) {
			return true;
		}
		return false;
	}

	@Override
	protected void addLocks() {
		super.addLocks();
		addLock("Quandl");
	}

	@Override
	protected abstract PropMap create(String entityName, boolean global);

	/**
	 * Returns null for null or blank cells and interns trimmed names, so repeated codes share one
	 * string.
	 */
	protected String getCode(Object object) {
		if (object == null) {
			return null;
		}
		String key = (String) object;
		key = key.trim();
		if (StringUtil.isEmpty(key)) {
			return null;
		}
		return key.intern();
	}

	/**
	 * Carries a value forward: a null cell keeps curValue, so a column filled only on a group's
	 * first row also applies to the rows below it.
	 */
	protected <T> T getValue(T curValue, Object rowObj) {
		if (rowObj == null) {
			return curValue;
		}
		@SuppressWarnings("unchecked")
		T row = (T) rowObj;
		return row;
	}

	@Override
	protected void init() {
		// setupConstants must come first because overrides load the tables that create reads.
		// "This" is created as global, so it skips ticker validation.
		setupConstants();
		watch.mark();

		String fundamentalFields = StockData.getProps();
		watch.report("Loaded fundemental fields");
		fieldTable = TsvLoader.load(fundamentalFields, false);
		watch.report("Loaded table");
		PropMap entity = create("This", true);
		Prop p = entity.create("Day_of_Week", "Day of the week",
				"Days of the week 0==Sunday, 1 == Monday,...",
				null).becomeGlobal();
		p.replacedWith = "DayOfWeek";
		Prop dayOfMonth = entity.create("Day_of_Month", "Day of the month",
				"Days of the month, 1-31 depending upon the month",
				null).becomeGlobal();
		dayOfMonth.replacedWith = "DayOfMonth";
		Prop month = entity.create("Month_of_Year", "Month of the year",
				"1-12, where 1 == January, 2 == Febuary,...",
				null).becomeGlobal();
		month.replacedWith = "MonthOfYear";
		Prop undefined = entity.create("Undefined", "An undefined value",
				"A value which does not exist<br><b>SPY.Employees = Undefined<b> <br/>.<br/> Use Undefined in an if-then-else to remove unwanted values from sequences.)",
				null).becomeGlobal();
		// wildcardOp lets Undefined fill a slot of any type, per OpType.accepts.
		undefined.opType = OpType.wildcardOp;
		setThis(entity);
		entityNames = new HashSet<>();
		watch.report("Finished init");
	}


	protected void setupConstants() {
		TICKER_PATTERN = Pattern.compile("([A-Z]+)|(B[0-9])");

		textMacro.put("#LAG#",
				"<br><br>Note:In order to avoid fortune-telling, these results are indexed by their publishing date.  So, for example, if December's CPI was published January 5th, that CPI is only available as of January 5th.");
		globalCats.put("Fred_", "Fred: ");
		globalCats.put("Fed_", "Fed: ");
		globalCats.put("Sentiment_", "Sentiment: ");
		globalCats.put("Qd_", "Quandle: ");

		autoSuffixes = new ArrayList<>();
		autoSuffixes.addAll(Arrays.asList(qsMapping));
		autoSuffixes.addAll(Arrays.asList(yearMapping));

	}


}
