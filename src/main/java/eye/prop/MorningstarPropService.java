/*
 * Fills property entities from a field table loaded by TsvLoader in setupConstants, optionally
 * merged with a per-user table. create either copies backtest-classified singleton props into an
 * entity (the isBx case) or builds fresh categories through addToEntity. addToEntity turns each
 * row into a Prop with an HTML description, unit, frequency and time-shifted copies chosen by its
 * Time Code. addCatDescriptions then dissolves one-child categories and writes an HTML summary
 * table for the rest. Singletons are recorded only while the This entity is processed, so
 * fillBxProp depends on that having run.
 */
package eye.prop;

import eye.data.stock.StockData;
import eye.transfer.EyeTable;
import eye.transfer.TsvLoader;
import eye.util.NamedMap;
import eye.util.StringUtil;
import eye.util.logging.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

public abstract class MorningstarPropService extends EditorPropService {

	/**
	 * Names listed here always get important frequency, whatever their Frequency% value.
	 */
	private HashSet<String> importantProps;
	private EyeTable morningstarTable;
	protected EyeTable perUserPropsTable;

	/**
	 * Holds the single-child categories removed from the This entity; fillBxProp copies the ones
	 * classified backtest.
	 */
	private NamedMap<Prop.PropCat> singletons = new NamedMap<>();

	@Override
	public boolean isCritical() {
		return false;
	}
	public boolean isUserPropsTableLoaded() {
		return perUserPropsTable != null;
	}

	/**
	 * @param perUserPropsTable
	 *            the perUserPropsTable to set
	 */
	public void setPerUserPropsTable(EyeTable perUserPropsTable) {
		// Before the service is ready the table is only stored, and create merges it later. Once
		// ready, it is merged into the existing This entity at once.
		this.perUserPropsTable = perUserPropsTable;
		if (isReady()) {
			addToEntity(perUserPropsTable, true, getThisEntity());
			addCatDescriptions(getThisEntity().cats, true);
		}
	}

	public String toUnitString(String unit) {
		// Maps unit codes to reader text, e.g. "$" gives "dollars". Unknown codes pass through,
		// and a null unit throws NullPointerException.
		switch (unit) {
		case "%":
			return "1 to 100";
		case "*":
		case "Ratio":
			return "numbers";
		case "$":
			return "dollars";
		case "?":
			return "true/false";

		default:
			return unit;
		}

	}

	@Override
	protected final PropMap create(String entityName, boolean global) {
		PropMap entity = createEntity(entityName, global);

		if (isBx(entity)) {

			return fillBxProp(entity);

		} else {

			// Each entity gets a fresh category map. The main table is added before the per-user
			// one, so per-user rows reuse a category whose Name already exists.
			NamedMap<Prop.PropCat> cats = new NamedMap<>();
			entity.cats = cats;
			addToEntity(morningstarTable, global, entity);
			if (perUserPropsTable != null) {
				addToEntity(perUserPropsTable, global, entity);
			}


			addCatDescriptions(cats, global);
		}

		return entity;

	}

	protected PropMap fillBxProp(PropMap entity) {
		// Copies into the entity every prop whose collapsed singleton category is classified
		// backtest, looking it up by the category's name.
		for (Prop.PropCat p : singletons) {
			if (p.classifications != null && p.classifications.contains("backtest")) {
				Prop prop = getProp(p.getName());
				prop.copy(entity);
			}
		}
		return entity;
	}

	@Override
	protected void setupConstants() {
		super.setupConstants();
		String fundamentalFields = StockData.getMProps();
		watch.report("Loaded fundemental fields");
		morningstarTable = TsvLoader.load(fundamentalFields, false);

		String[] importantPropArray = { "NumMatched", "RawClose", "LongTermDebt", "MorningstarSectorCode", "EPS", "FreeCashFlow", "TotalAssets",
				"TotalCapitalization", "PSRatio", "Beta", "Industry", "DividendYield", "EnterpriseValue", "TotalLiabilities", "TotalDebt",
				"NetIncome", "DilutedAverageShares", "OperationMargin", "MarketCap", "OperatingCashFlow", "High", "GrossMargin", "AccountsPayable",
				"CFYield", "Sector", "IsDepositaryReceipt", "GrossProfit", "CostOfRevenue", "ROE", "CurrentRatio", "CurrentAssets", "DividendPerShare",
				"Year", "IsPlaceholder", "Low", "PE", "Volume", "TotalRevenue", "AccountsReceivable", "SharesOutstanding", "Close", "PBRatio" };

		importantProps = new HashSet<>();
		for (String key : importantPropArray) {
			importantProps.add(key);
		}

	}

	private void addCatDescriptions(NamedMap<Prop.PropCat> cats, boolean isThis) {
		StringBuilder b = new StringBuilder();
		// The loop is indexed because singletons are removed during it; the i-- makes the element
		// that shifted into slot i get checked next.
		for (int i = 0; i < cats.getSize(); i++) {

			Prop.PropCat cat = cats.get(i);

			// descriptionUpdated stops a later call, such as one from setPerUserPropsTable, from
			// rebuilding a category.
			if (cat.descriptionUpdated == false) {

				// A category with one child is dissolved: the child loses its category, and only
				// the This entity records it in singletons.
				if (cat.children.size() == 1) {
					// singleton...
					Prop prop = cat.children.get(0);
					prop.category = null;
					// remove the now orphaned label
					cats.remove(cat.getName());
					if (isThis) {
						singletons.put(cat);
					}
					i--;// make sure we deal with next pass;
				} else {

					b.setLength(0);
					for (Prop prop : cat.children) {

						// The header is written lazily with the first child, after the category's
						// own description.
						if (b.length() == 0) {
							b.append(cat.getDescription());
							// TODO add % of all stocks
							// have this property...
							b.append("<table class='data-table'><tr><td><b>Property</b></td><td"
									+ "><b>Summary</b></td></tr>");
						}

						b.append("<tr><td><font>").append(prop.getName()).append("</td>");
						// Retired props get a row without a summary cell; a missing replacement is
						// only logged.
						if (prop.isRetired()) {
							Prop replaced = getProp(prop.replacedWith);
							if (replaced == null) {
								Log.warning(prop.replacedWith + " does not exist");
							}
							b.append("</tr>");
							continue;
						} else {
							b.append("<td>").append(prop.getTimeLabel()).append("</td></tr>");
						}
					}
					b.append("</table>");
					cat.setDescription(b.toString());
					cat.descriptionUpdated = true;
				}
			}
		}
	}
	private void addKeyword(eye.prop.Prop prop, String newKeyword) {
		if (StringUtil.isBlank(prop.keywords)) {
			prop.keywords = newKeyword;
		} else {
			// Keywords are kept as one comma-separated string.
			prop.keywords += "," + newKeyword;
		}
	}

	private void addToEntity(EyeTable currentTable, boolean global, PropMap entity) {
		String key = null;
		String catLabel = null;
		String replacedText = null;
		String catDescription = null;
		String unit = null;
		String classification = null;
		NamedMap<Prop.PropCat> cats = entity.cats;
		watch.report("Start work on table");

		int labelCol = currentTable.findColumn("Label");
		int nameCol = currentTable.findColumn("Name");
		int replacedCol = currentTable.findColumn("Replaced");
		int descCol = currentTable.findColumn("Description");
		int unitCol = currentTable.findColumn("Unit");
		int keywordCol = currentTable.findColumn("Keywords");
		int classificationCol = currentTable.findColumn("Classifications");
		int timeCodeCol = currentTable.findColumn("Time Code");
		int institutionalCol = currentTable.findColumn("Institutional?");
		int freqCol = currentTable.findColumn("Frequency%");

		final String institutionalWarning = "<h3 title='This property is only available for institutional subscribers' style='color:"
				+ Prop.institutionalPropRefText
				+ "'> Available at Institutional Membership Level </h3> </HTML>";

		for (Object[] row : currentTable.getRows()) {

			// Rows without a Name are skipped with a warning.
			key = getCode(row[nameCol]);
			if (key == null) {
				Log.warning("How did we get a null key in row:" + Arrays.toString(row));
				continue;
			}

			replacedText = getCode(row[replacedCol]);
			String oldNames = null;

			catDescription = formatDescription((String) row[descCol]);
			// Unit and category label carry forward from earlier rows when their cells are empty.
			unit = getValue(unit, row[unitCol]);
			assert unit != null : key + " should not have a null";

			// The Institutional? and Frequency% cells are cast to boolean and double, so a null
			// cell in either column throws.
			boolean institutional = (boolean) row[institutionalCol];
			String keywords = null;
			if (row[keywordCol] != null) {
				keywords = (String) row[keywordCol];
				keywords = StringUtil.removeExcelFormatting(keywords);
			}

			classification = null;
			if (row[classificationCol] != null) {
				classification = (String) row[classificationCol];
				classification = StringUtil.removeExcelFormatting(classification);
			}

			catLabel = getValue(catLabel, row[labelCol]).trim();
			catLabel = StringUtil.removeExcelFormatting(catLabel);

			StringBuilder desc = new StringBuilder();
			if (replacedText != null) {
				desc.append("<h2>");
				// Replaced codes work three ways. "#text" shows the text as a heading, "!a, b"
				// lists old names to register and is not a replacement, and anything else names
				// the replacing prop.
				if (replacedText.startsWith("#")) {
					desc.append(replacedText.substring(1));
				} else if (replacedText.startsWith("!")) {
					oldNames = replacedText;
					replacedText = null;
				} else {
					desc.append("Replaced by " + replacedText);
				}
				desc.append("</h2>");
			}
			desc.append(catDescription);

			double freq = (double) row[freqCol];

			desc.append("<hr/>");
			Prop.Frequency frequency = null;
			// For example, frequency 60 on an ordinary prop with unit $ yields Majority reported,
			// expressed as dollars.
			if (freq > 0) {
				frequency = computeFrequency(key, desc, freq);

				desc.append(",  expressed");
			} else {
				desc.append("Expressed");

			}

			desc.append(" as <b>" + toUnitString(unit) + "</b>");

			if (StringUtil.hasContent(keywords)) {
				desc.append("<br>Keywords: <b>" + keywords + " </b>");
			}

			if (StringUtil.hasContent(classification)) {
				desc.append("<br>Classifications: <b>" + classification + " </b>");
			}
			if (institutional) {
				desc.append(institutionalWarning);
			}
			desc.append("<br/><br/>");
			catDescription = desc.toString();

			assert StringUtil.notEmpty(catLabel);

			String label = catLabel;

			// Rows with zero frequency whose built description mentions balance sheet or statement
			// produce no prop at all.
			if (freq == 0 && StringUtil.containsAny(catDescription, new String[] { "balance sheet", "statement" })) {
				Log.config("Skipping " + label, "data");
				continue;
			}

			Prop.PropCat catObj = null;
			// Categories are made only for global, non-replaced rows and are keyed by the row's
			// Name.
			if (global && replacedText == null) {
				catObj = cats.get(key);
				if (catObj == null) {
					catObj = new Prop.PropCat();
					catObj.setName(key);
					catObj.setLabel(catLabel);
					catObj.setDescription(catDescription);
					catObj.classifications = classification;
					cats.put(catObj);
				}
			}

			Prop prop = entity.create(key, label, catDescription, catObj, false);
			prop.frequency = frequency;
			prop.isInstitutional = institutional;
			prop.source = "MS";
			prop.keywords = keywords;
			assert catLabel != null;
			prop.setTreeName(catLabel);
			prop.replacedWith = replacedText;
			assert unit != null;
			prop.setMUnit(unit);
			assert prop.getUnit() != null : catLabel + " should not be null";

			// HACK to group these together in the browser tree
			for (Map.Entry<String, String> globalPrefix : globalCats.entrySet()) {
				if (key.startsWith(globalPrefix.getKey())) {
					prop.setTreeName(globalPrefix.getValue() + catLabel);
					prop.global = true;
				}
			}

			String timeCode = getValue(null, row[timeCodeCol]);
			// A missing time code becomes "" and only logs a warning. Daily falls through to
			// Summary, so it registers too. Q adds 1Q-8Q and 1Y-8Y copies, and T12M also adds a
			// T12M copy.
			switch (timeCode == null ? "" : timeCode) {
			case "Q":
				genQs(prop);
				genYears(prop);
				break;
			case "T12M":
				genQs(prop);
				genTs(prop);
				genYears(prop);
				break;
			case "Daily":
				addKeyword(prop, "daily");
			case "Summary":
				prop.register();
				break;
			case "Global":
			case "Results":
				addKeyword(prop, "global");
				prop.register();
				prop.becomeGlobal();
				break;

			default:
				Log.warning(timeCode + " not handled");
			}

			if (oldNames != null) {
				// Strips the leading '!' and splits on commas with optional spaces, so "!A , B"
				// registers A and B.
				for (String oldName : oldNames.substring(1).split(" *, *")) {
					prop.registerUsingOldName(oldName);
				}
			}
		}

		watch.report("Finished props");

	}

	/**
	 * Important names bypass the thresholds. The thresholds are strict: 81 gives standard, exactly
	 * 80 gives frequent and exactly 10 gives rare.
	 */
	private Prop.Frequency computeFrequency(String key, StringBuilder desc, double freq) {
		Prop.Frequency frequency = null;

		if (importantProps.contains(key)) {
			frequency = Prop.Frequency.important;
			desc.append("<b>Normally</b> reported and often used");
		} else {
			if (freq > 0) {
				String freqText = null;

				if (freq > 80) {
					freqText = "Normally";
					frequency = Prop.Frequency.standard;
				} else if (freq > 50) {
					freqText = "Majority";
					frequency = Prop.Frequency.frequent;
				} else if (freq > 10) {
					freqText = "Some";
					frequency = Prop.Frequency.irregular;
				} else {
					freqText = "A Few";
					frequency = Prop.Frequency.rare;
				}

				desc.append("<b>" + freqText + "</b> reported");
			}
		}
		return frequency;
	}

	private void genQs(Prop prop) {
		prop.copy("1Q", "1 Quarter Ago");
		// Starts at 2 because the singular label is written above; i < 9 stops at 8, as in
		// genYears.
		for (int i = 2; i < 9; i++) {
			String timeCode = i + " Quarters Ago";
			prop.copy(i + "Q", timeCode);
		}
	}

	private void genTs(Prop prop) {
		prop.copy("T12M", "Trailing 12 months");

	}

	private void genYears(Prop prop) {
		prop.copy("1Y", "1 Year Ago");
		for (int i = 2; i < 9; i++) {
			String timeCode = i + " Years Ago";
			prop.copy(i + "Y", timeCode);
		}
	}
}
