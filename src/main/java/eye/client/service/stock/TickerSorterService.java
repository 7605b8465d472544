/*
 * Groups the rows of a ticker table into labeled buckets by one numeric column, writes each row's
 * bucket label into the table's "cat-index" column, and supplies bucket definitions to other
 * callers. init() reads a sorting page into per-key bucket text, stored under plain keys and under
 * regular expressions. getFormat and getLabeledDoubles turn that text into colored value lists.
 * sort() keeps its working state in instance fields: it sorts the table, finds the last non-NaN
 * row, and builds Segment row ranges from either a user list or evenly sized slices. It then sets
 * the segment ends, drops empty segments, labels them and writes the labels, in that order.
 * updateSort chooses between this bucketing and a plain multi-column sort.
 */
package eye.client.service.stock;

import eye.EyeWiki;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.service.stock.TickerTable;
import eye.swing.ColorService;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableUtil;
import eye.transfer.EyeType;
import eye.transfer.FetchService;
import eye.util.DataEntryException;
import eye.util.NumberUtil;
import eye.util.NumberUtil.NiceScale;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.vodel.common.DoubleListVodel;
import eye.vodel.common.DoubleListVodel.LabeledDouble;
import eye.vodel.common.IntVodel;
import eye.vodel.common.StringVodel;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.service.RenderingService;
import eye.vodel.term.TermVodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TickerSorterService extends EyeService {

	private static final int DEFAULT_SORT_MAX = 10;

	public static TickerSorterService get() {
		return ServiceUtil.requireService(TickerSorterService.class);
	}

	/**
	 * Working state of the current sort() call, read by the private helpers and replaced by each
	 * call.
	 */
	private int rowCount;
	private int colIndex;
	private String colName;
	private int lastRealIndex;
	private EyeTable table;

	/**
	 * Ordered row ranges of the current sort; after addEndValues each segment ends where the next
	 * one starts.
	 */
	private List<Segment> segments;
	/**
	 * Formatted key to definition text, one "label: value" or bare value per line; null until
	 * init() runs.
	 */
	private HashMap<String, String> keys;
	private Map<Pattern, String> keyRegexs;
	/**
	 * Maps each formatted alias from a comma-separated key cell to the first alias as written in
	 * that cell.
	 */
	private final Map<String, String> keyMapping = new HashMap<String, String>();
	/**
	 * Parsed lists keyed by the raw key passed to getLabeledDoubles; nothing here removes entries,
	 * and callers receive the shared list itself.
	 */
	private Map<String, ArrayList<LabeledDouble>> cachedDoubles = new HashMap<String, ArrayList<LabeledDouble>>();
	private List<String> sampleKeys = new ArrayList<String>();

	public TickerSorterService() {
		setGlobalService(true);
		useLazyInit = true;
	}

	/**
	 * Changes only the text; a list already parsed for this key stays in cachedDoubles.
	 */
	public void addToDefault(String key, String value) {
		keys.put(formatKey(key), value);
	}

	public String getDefaultSort(String key) {
		String answer = getFormat(key);
		return answer;
	}

	/**
	 * Resolution order: the exact formatted key, then the Market_Rank definition for a prop
	 * guessed to be out of 100, then the first regex matching the unformatted key. HashMap order
	 * decides which regex wins when several match.
	 */
	public String getFormat(String key) {
		String keyFormat = formatKey(key);
		String answer = keys.get(keyFormat);
		if (answer == null) {
			Prop prop = PropLookupService.get().guessProp(keyFormat);
			if (prop != null && prop.isOutOf100()) {
				return getFormat("Market_Rank");
			}

			for (Entry<Pattern, String> entry : keyRegexs.entrySet()) {
				boolean match = entry.getKey().matcher(key).matches();
				if (match) {
					return entry.getValue();
				}
			}

			return null;
		}
		return answer;
	}

	public ArrayList<LabeledDouble> getLabeledDoubles(String key, EyeType type) {
		ArrayList<LabeledDouble> cached = cachedDoubles.get(key);
		if (cached != null) {
			return cached;
		}
		String value = getFormat(key);
		if (value == null) {
			// A Boolean column with no definition gets a fresh No/Yes list that is not cached; any
			// other type gets null.
			if (type == EyeType.Boolean) {
				return createTrueFalseDoubles();
			}
			return null;
		}
		ArrayList<LabeledDouble> values = DoubleListVodel.calcDouble(value);
		// Seeding the colors with the definition's hash gives keys that share one definition the
		// same colors.
		ensurePieColors(value.hashCode(), values);
		cachedDoubles.put(key, values);
		return values;
	}

	/**
	 * Builds about six ranges over the values for a legend, sorting the caller's array in place.
	 * Returns null when fewer than two distinct finite values remain, or when anything throws,
	 * which is reported to admin.
	 */
	public ArrayList<LabeledDouble> getLabeledScale(String name, double[] values) {
		try {
			// NaN sorts after every number, so the compaction below only trims the tail.
			Arrays.parallelSort(values);
			double[] compacted = new double[values.length];
			int index = 0;
			for (double f : values) {
				if (!Double.isNaN(f)) {
					compacted[index++] = f;
				}
			}
			values = Arrays.copyOf(compacted, index);

			if (values.length < 2 || values[0] == values[values.length - 1]) {
				return null;
			}

			int max = 6;
			NiceScale scale = NiceScale.calcFencePosts(max, values, true);

			ArrayList<LabeledDouble> accum = new ArrayList<LabeledDouble>();
			// A lowest bucket is added only when the smallest value reaches down to the nice
			// minimum.
			if (values[0] <= scale.getNiceMin()) {
				accum.add(new LabeledDouble("Up to "
						+ NumberUtil.formatWithUnits(scale.getNiceMin()),
						values[0]));
			}
			// The ticks stop one spacing short of niceMax, which gets the open-ended "and up"
			// bucket instead.
			double maxTick = scale.getNiceMax() - scale.getTickSpacing();
			for (double tick = scale.getNiceMin(); tick <= maxTick; tick += scale
					.getTickSpacing()) {
				accum.add(new LabeledDouble(ObjectUtil.format(tick, "to",
						tick + scale.getTickSpacing()), tick));
			}
			accum.add(new LabeledDouble(ObjectUtil.format(scale.getNiceMax(),
					" and up"), scale.getNiceMax()));

			// For non-negative ranges wider than a million, a first bucket holding more than half
			// the values means the linear scale is skewed, so the buckets are replaced by powers
			// of ten.
			if (scale.getNiceMin() >= 0
					&& scale.getNiceMax() - scale.getNiceMin() > 1e6) {

				// quick check, if the first item is in the second bucket, wrong
				double endValue = scale.getNiceMin() + scale.getTickSpacing();
				int endIndex = 0;
				do {
					endIndex++;
				} while (values[endIndex] < endValue);
				if (endIndex > values.length / 2) {
					// Start at the largest power of ten whose next power is not below the value
					// one eighth into the data. For example, values[n/8] = 50,000 steps 10, 100,
					// 1,000, 10,000 and stops, because 100,000 is not below 50,000.
					double base = 10;
					accum.clear();
					double firstCut = values[values.length / 8];
					while (base * 10 < firstCut) {
						base *= 10;
					}

					accum.add(new LabeledDouble("Up to "
							+ NumberUtil.formatWithUnits(base), values[0]));
					// Adds decade ranges until one reaches the largest value; the closing open
					// bucket keeps niceMax as its value.
					while (base < values[values.length - 1]) {

						accum.add(new LabeledDouble(ObjectUtil.format(base,
								"to", base * 10), base));
						base *= 10;
					}
					accum.add(new LabeledDouble(ObjectUtil.format(base,
							" and up"), scale.getNiceMax()));
				}
			}

			ensurePieColors(name.hashCode(), accum);
			return accum;
		} catch (Throwable e) {
			ServiceEnv.adminReport(e);

		}
		return null;
	}

	/**
	 * Returns the guessed prop's canonical name when there is one, else the first alias recorded
	 * for the key in the sorting table, else the formatted key itself.
	 */
	public String getRealKeyName(String key) {
		key = formatKey(key);

		Prop p = PropLookupService.get().guessProp(key);
		if (p != null) {
			return p.getName();
		}
		String realKey = keyMapping.get(key);
		if (realKey == null) {
			Prop prop = PropLookupService.get().guessProp(key);
			if (prop != null) {
				realKey = prop.getName();
			} else {
				realKey = key;
			}
		}
		return realKey;
	}

	@Override
	public void init() {
		keys = new HashMap<String, String>();
		keyRegexs = new HashMap<Pattern, String>();
		// A failure is logged, not thrown, leaving the maps with whatever was read before it.
		try {

			Document doc = FetchService.get().getDoc(EyeWiki.getSorting());
			Element root = doc.getElementById("sorting-table");
			// The plain table is read first, so "#" references in the regex table can name plain
			// keys.
			addDefaultSortOrder(root, false);

			Element regExRoot = doc.getElementById("regex-table");
			addDefaultSortOrder(regExRoot, true);

		} catch (Throwable e) {
			Log.severe("Could not load sorting table", e);
		}
		if (Log.isConfig("treeMap.sorting")) {
			Log.config("Using defaults" + keys.keySet(), "treeMap.sorting");
			Log.config("Using reg-exes" + keyRegexs.keySet(), "treeMap.sorting");
		}
	}

	@Override
	public boolean isCritical() {
		return false;
	}

	/**
	 * Needs at least two non-NaN values in field, otherwise it throws DataEntryException. A
	 * non-null list defines the buckets, and max is then unused.
	 */
	public void sort(EyeTable table, String field, int max,
			ArrayList<LabeledDouble> list) {
		assert field != null;
		this.table = table;
		colIndex = table.findColumn(field);
		colName = field;
		rowCount = table.getRowCount();
		segments = new ArrayList<Segment>();
		// The backward scan below assumes this sort puts NaN rows last.
		table.sortBy(colIndex); // force sort
		lastRealIndex = rowCount - 1;
		while (lastRealIndex >= 0) {
			Object value = table.getValueAt(lastRealIndex, colIndex);
			if (!NumberUtil.isNan(value)) {
				break;
			}
			lastRealIndex--;
		}
		if (lastRealIndex < 1) {
			throw new DataEntryException("Cannot sort on " + field
					+ ", as we do not have enough reported values ");
		}

		if (list == null && EyeType.Boolean == table.getType(colIndex)) {
			list = createTrueFalseDoubles();
		}

		if (list != null) {
			calcUserScale(list);
		} else {
			calcScale(max);
		}
		// Order matters: ends need every start, empty segments show only once ends are set, and
		// labels need final ticks before rows receive them.
		addEndValues();
		removeDups();
		calcSegmentLabels(field);
		addCatsToTable();

		Log.config("sorted by " + field + " Segments are " + segments,
				"treeMap.sorting");
	}

	// a custom sort fills cat-index and sorts by it
	public void updateSort(TickerTable table, TickerMapVodel owner) {
		if (table == null) {
			return;
		}
		StringVodel sortByButton = owner.sortBy;

		String custom = sortByButton.getValue();
		// A selected column that this table lacks is cleared from the button, and the default sort
		// is used.
		if (custom != null && !table.containsColumn(custom)) {
			custom = null;
			sortByButton.setValue(null, false);
		}
		boolean customSort = false;

		// "Sector" always takes the default sort, as does a table still empty after init().
		if (custom != null && !custom.equals("Sector")) {
			table.init();
			if (table.getRowCount() > 0) {

				customSort = true;
				TickerSorterService sorter = TickerSorterService.get();
				DoubleListVodel vodel = owner.sortByList;
				ArrayList<LabeledDouble> list = vodel.getDouble();
				int max;
				// A user list fixes the bucket count; without one, sortByMax must be set.
				if (list != null) {
					max = list.size();
				} else {
					IntVodel customGroupMax = owner.sortByMax;
					Integer maxValue = customGroupMax.getValue();
					if (maxValue == null) {
						throw new UserException(
								"Must either provide the number of buckets to sort into or a custom sort list",
								true);
					}
					max = maxValue;
				}
				sorter.sort(table, custom, max, list);
			}

		}

		if (customSort) {
			Log.config(() -> "custom sort for " + owner.sortBy.getValue()
					+ " list " + owner.sortByList.getValue(), "treeMap");
			// Rows now carry their bucket label in cat-index, so the owner sorts by that column.
			owner.setSortBy("cat-index");
		} else {
			Log.config(() -> "default sort for " + owner.sortBy.getValue()
					+ " list " + owner.sortByList.getValue(), "treeMap");
			owner.useDefaultSort();
			String[] colNames = owner.getSortByColumns();
			int[] indexes = EyeTableUtil.getColumnIndexes(table, colNames);

			// Compares rows column by column in the owner's sort-by order; the first unequal
			// column decides.
			table.sortBy((o1, o2) -> {
				for (int i : indexes) {
					int compare = ObjectUtil.compare(o1[i], o2[i]);
					if (compare != 0) {
						return compare;
					}
				}
				return 0;
			});
		}

		Log.config("Finished update sort for " + owner.sortBy.getValue()
				+ " for  " + owner + "\n first row:"
				+ table.toPrettyStringRow(0, false), "treeMap");

	}

	/**
	 * Reads rows with exactly three cells: key list, label and value. A non-empty key cell starts
	 * a new group and flushes the text gathered for the previous group, while rows with an empty
	 * key cell add lines to the current group. A value starting with "#" copies the definition
	 * already stored under the named key.
	 */
	protected void addDefaultSortOrder(Element root, boolean useRegex) {
		assert root != null;

		root = root.select("table").first();
		Elements elems = root.select("tr");

		StringBuilder accum = new StringBuilder();

		String currentProp = null;
		for (Element e : elems) {
			Elements row = e.select("td");
			if (row.size() == 3) {

				String prop = BrowserUtil.trim(row.get(0).text());
				String label = BrowserUtil.trim(row.get(1).text());
				String valueText = BrowserUtil.trim(row.get(2).text());

				if (StringUtil.hasContent(prop)) {
					if (accum.length() > 0) {

						addKeys(useRegex, accum, currentProp);
					}
					currentProp = prop;

					// Records the first alias of the group as a sample key, with ".*" shown as X.
					if (!sampleKeys.contains(prop)) {
						String firstKey = StringUtil.getPrefix(prop, ",");
						firstKey = firstKey.replace(".*", "X");
						sampleKeys.add(firstKey);
					}
				}
				if (StringUtil.hasContent(valueText)) {
					if (valueText.startsWith("#")) {
						String key = formatKey(valueText.substring(1));
						String value = keys.get(key);
						// A reference discards any lines already gathered for the group; an
						// unknown reference is reported and its row skipped.
						accum.setLength(0);
						if (value == null) {
							RenderingService
									.get()
									.report("<HTML>"
											+ key
											+ " should have been listed in the sorting defaults <h3> current keys </h3>"
											+ keys.keySet());
							continue;
						}
						addKeys(value, prop);
						continue;
					} else {
						// A non-numeric value throws NumberFormatException, which ends the load in
						// init().
						Double value = Double.parseDouble(valueText);
						if (StringUtil.hasContent(label)) {
							accum.append(label + ": ");
						}
						accum.append(value);
						accum.append("\n");
					}
				}
			}
		}
		// catch last one
		addKeys(useRegex, accum, currentProp);

	}

	List<String> getSampleKeys() {
		return new ArrayList<String>(sampleKeys);
	}

	/**
	 * Walks the sorted rows once and moves to the next segment when a row reaches the current
	 * segment's endIndex. This needs segments that are contiguous and cover every row up to
	 * rowCount, including trailing NaN rows.
	 */
	private void addCatsToTable() {
		int colIndex = table.findColumn("cat-index");

		int nextIndex = -1;
		int bucket = 0;
		String catLabel = null;
		for (int row = 0; row < rowCount; row++) {
			if (row >= nextIndex) {
				Segment segment = segments.get(bucket++);
				catLabel = segment.label;
				nextIndex = segment.endIndex;
			}
			table.setValueAt(catLabel, row, colIndex);
		}
		Log.config(ArrayUtils.toString(segments), "treeMap.sorting");
	}

	private void addEndValues() {

		Segment last = null;
		for (Segment segment : segments) {
			if (last != null) {
				// Each segment ends where the next begins, and endValue is the last value inside
				// it.
				last.endIndex = segment.startIndex;
				last.endTick = segment.startTick;
				if (last.endIndex > 0) {

					last.endValue = getValue(last.endIndex - 1);
				}

			}
			last = segment;
		}
		// The last real segment's endTick rounds the largest value up, and a whole number steps
		// one past itself: 7.3 gives 8, and 7.0 also gives 8.
		double lastValue = getValue(lastRealIndex);
		double lastCand = Math.ceil(lastValue);
		if (NumberUtil.equal(lastValue, lastCand)) {
			last.endTick = lastValue + 1;
		} else {
			last.endTick = lastCand;
		}

		// beyond lastReal have NaNs, dont' include
		if (lastRealIndex != rowCount - 1) {
			// Trailing NaN rows get their own segment with NaN ticks, which calcSegmentLabels
			// names "Unknown".
			last.endIndex = lastRealIndex + 1;
			Segment unknown = new Segment();
			unknown.startTick = Double.NaN;
			unknown.startValue = Double.NaN;
			unknown.endTick = Double.NaN;
			unknown.endIndex = rowCount;
			segments.add(unknown);
		} else {
			last.endIndex = rowCount;
		}
	}

	private void addKeys(boolean useRegex, StringBuilder accum,
 String currentProp) {
		if (accum.length() > 0) {
			if (useRegex) {
				addRegEx(accum, currentProp);
			} else {
				addKeys(accum, currentProp);
			}
			accum.setLength(0);
		}
	}

	/**
	 * Every comma-separated alias gets the same text, and keyMapping points each alias back to the
	 * first one as written.
	 */
	private void addKeys(CharSequence accum, String currentProp) {
		String realKey = null;
		for (String key : currentProp.split(", *")) {
			if (realKey == null) {
				realKey = key;
			}
			key = formatKey(key);
			keys.put(key, accum.toString());
			keyMapping.put(key, realKey);
		}

	}

	/**
	 * Each comma-separated part compiles to its own pattern; a malformed part is logged and
	 * skipped, and the others are kept.
	 */
	private void addRegEx(StringBuilder accum, String currentProp) {
		for (String key : currentProp.split(", *")) {
			try {
				Pattern p = Pattern.compile(key);
				keyRegexs.put(p, accum.toString());
			} catch (Throwable e) {
				Log.warning(currentProp + " was not a well formed reg ex");
			}
		}

	}

	private void calcScale(int max) {
		segments = new ArrayList<eye.client.service.stock.TickerSorterService.Segment>();
		// Aims for max segments of about slice rows each; for example, 25 real rows and max 10
		// give slice = ceil(25/10) = 3.
		int slice = (int) Math.ceil((lastRealIndex + 1.0f) / max);
		int index = 0;

		// specialize for discrete sort order
		HashSet<Double> unique = new HashSet<Double>();
		// When the column has no more than max distinct real values, each value becomes its own
		// bucket; the set is dropped once it grows past max.
		for (int row = 0; row <= lastRealIndex && unique != null; row++) {
			unique.add(getValue(row));
			if (unique.size() > max) {
				unique = null;
			}
		}

		// A segment never starts among rows equal to the row before it, so equal values never
		// straddle a cut. If skipping them reaches lastRealIndex, no segment is added.
		while (index < lastRealIndex) {
			// new segment

			double last = index == 0 ? -Double.MAX_VALUE : getValue(index - 1);
			boolean equals;
			for (;;) {
				if (index >= lastRealIndex) {
					equals = true;
					break;
				}
				double value = getValue(index);
				equals = NumberUtil.equal(value, last);
				if (!equals) {
					break;
				}
				index++;
			}
			if (!equals) {
				Segment segment = new Segment();
				segment.startIndex = index;
				segment.startValue = getValue(index);
				segments.add(segment);
				index += slice;
			}
		}
		if (unique != null) {
			createUniqueSegments(unique);
		} else {
			// Segments after the first get a rounded tick between the last value below the cut and
			// the first value at it; their labels use this tick.
			for (int i = 1; i < segments.size(); i++) {
				int startIndex = segments.get(i).startIndex;
				// got it, now must find what the natural cut should be
				double range[] = new double[2];
				// minus 1 to make <, not <=
				range[0] = getValue(startIndex - 1);
				range[1] = getValue(startIndex);

				double rounded = NumberUtil.NiceScale.getNiceTick(range[0],
						range[1]);
				segments.get(i).startTick = rounded;
			}
		}

	}

	/**
	 * Fills only labels that are still null, so user labels are kept. A segment with one row or
	 * one repeated value is named by that value, and a segment with NaN ticks is "Unknown".
	 */
	private void calcSegmentLabels(String key) {
		String formattedKey = getSortLabel();
		for (Segment segment : segments) {
			if (segment.label == null) {
				if (segment.size() == 1
						|| NumberUtil.equal(segment.startValue,
								segment.endValue)) {
					segment.label = ObjectUtil.format(segment.startValue)
							+ formattedKey;
				}

				if (Double.isNaN(segment.startTick)) {
					segment.label = "Unknown ";
				}
			}
		}
		Segment first = segments.get(0);
		if (first.label == null) {
			first.label = "Up to " + ObjectUtil.format(first.endTick)
					+ formattedKey;
		}
		int bucketIndex;
		for (bucketIndex = 1; bucketIndex < segments.size() - 1; bucketIndex++) {

			Segment target = segments.get(bucketIndex);
			if (target.label == null) {
				target.label = ObjectUtil.format(target.startTick) + " to "
						+ ObjectUtil.format(target.endTick) + formattedKey;
			}
		}
		// After the loop, bucketIndex points at the final segment whenever there is more than one.
		if (segments.size() > 1) {
			Segment lastSeg = segments.get(bucketIndex);
			if (lastSeg.label == null) {
				lastSeg.label = ObjectUtil.format(lastSeg.startTick)
						+ " and over " + formattedKey;
			}
		}
	}

	/**
	 * Each list value starts a bucket that runs to the next value, and the last bucket is
	 * open-ended; the list is sorted in place.
	 */
	private void calcUserScale(ArrayList<LabeledDouble> list) {

		Collections.sort(list);
		Segment last = null;
		for (LabeledDouble l : list) {
			Segment next = new Segment();
			next.startTick = l.value;
			next.label = l.getLabel();
			segments.add(next);
			if (last != null) {
				last.endTick = next.startTick;
			}
			last = next;
		}
		last.endTick = Double.MAX_VALUE;

		// Rows below the first tick stay in the first bucket. With ticks 0, 10, 20 and rows 3, 12,
		// 25: row 0 stays in bucket 0, row 1 moves to bucket 1 and row 2 to bucket 2.
		Segment current = segments.get(0);
		current.startIndex = 0;
		int bucket = 0;
		for (int row = 0; row < rowCount; row++) {
			double value = table.getDouble(row, colIndex);
			// Non-finite values, such as trailing NaN rows, never advance the bucket; a skipped
			// bucket ends with startIndex equal to endIndex and removeDups drops it.
			if (Double.isFinite(value)) {
				// a value may skip past several empty buckets
				while (value >= current.endTick) {
					current.endIndex = row;
					current = segments.get(++bucket);
					current.startIndex = row;
					current.startValue = getValue(row);
				}
			}
		}
		int lastUsed = segments.indexOf(current);
		// Cuts off buckets past the last one reached; subList keeps a view of the built list.
		segments = segments.subList(0, lastUsed + 1);
	}

	// we know values are 1..true and 0. false
	private ArrayList<LabeledDouble> createTrueFalseDoubles() {
		ArrayList<LabeledDouble> booleans = new ArrayList<LabeledDouble>();
		booleans.add(new LabeledDouble("No", 0, "darkred"));
		booleans.add(new LabeledDouble("Yes", 1, "darkgreen"));
		return booleans;
	}

	/**
	 * Makes a bucket start at each distinct value; HashSet order does not matter because
	 * calcUserScale sorts.
	 */
	private void createUniqueSegments(HashSet<Double> unique) {
		segments.clear();

		ArrayList<LabeledDouble> doubles = new ArrayList<LabeledDouble>();
		for (Double value : unique) {
			doubles.add(new LabeledDouble(value.doubleValue()));
		}
		calcUserScale(doubles);
	}

	/**
	 * A two-entry list whose first label contains "no" or "false" gets red and green. Otherwise
	 * colors cycle through the palette from an offset picked by a Random seeded with hash, so one
	 * hash always yields the same colors. Only entries without a color are set.
	 */
	private void ensurePieColors(int hash, ArrayList<LabeledDouble> values) {
		ColorService.get();

		if (values.size() == 2) {
			LabeledDouble first = values.get(0);
			LabeledDouble second = values.get(1);
			if (StringUtil.containsAny(first.getLabel(), new String[] { "no", "false" })) {
				first.pieColor = "darkred";
				second.pieColor = "darkgreen";
				return;
			}
		}

		Random r = new Random(hash);
		int start = r.nextInt(ColorService.piePalette.length);
		for (int i = 0; i < values.size(); i++) {
			LabeledDouble ld = values.get(i);
			if (ld.pieColor == null) {
				ld.pieColor = ColorService.piePalette[(start + i)
						% ColorService.piePalette.length];
			}
		}
	}

	/**
	 * Keys are stored and looked up after getBaseName and lowercasing, so lookups ignore case.
	 */
	private String formatKey(String key) {
		key = TermVodel.getBaseName(key);
		return key.toLowerCase();
	}

	private String getSortLabel() {
		// Only the score column gets a suffix.
		if (colName.equals("score")) {
			return "(Return)";
		}
		return "";
	}

	private double getValue(int index) {
		return table.getDouble(index, colIndex);
	}

	private void removeDups() {
		// Drops segments with no rows; stepping i back makes the loop check the element that
		// shifted into the freed slot.
		for (int i = 0; i < segments.size(); i++) {
			Segment target = segments.get(i);
			if (target.startIndex == target.endIndex) {
				segments.remove(i);
				i--;
			}

		}
	}

	/**
	 * One bucket covering rows [startIndex, endIndex) of the sorted table, with tick bounds for
	 * labels and the first and last actual values in it.
	 */
	private static class Segment {
		int startIndex;
		int endIndex;

		double startTick;
		double endTick;
		double startValue;
		double endValue;

		String label;

		public int size() {
			return endIndex - startIndex;
		}

		@Override
		public String toString() {
			return label + ":" + startValue + "[" + startIndex + "] to "
					+ endValue + "[" + endIndex + "]";
		}

	}

}
