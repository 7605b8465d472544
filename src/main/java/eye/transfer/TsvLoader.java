/*
 * Parses tab- or comma-separated text into the rows of an EyeTable, converting each field by the
 * column's EyeType. The static load methods create a loader with a separator, and run does all the
 * work. run splits the content into lines with getLines, takes column names from the first line
 * when the table has none, skips the header and comment lines, and cuts each line into fields. For
 * CSV it honours quoted fields. Date fields go through createDate, which can switch the shared
 * date format once for the whole load. When useIndex is set, it also fills a map from each row's
 * first value to that row.
 */
package eye.transfer;

import eye.service.ServiceEnv;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.StopWatch;
import eye.util.StringUtil;
import eye.util.collection.ArrayUtil;
import eye.util.logging.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

// loads tab- or comma-separated text directly into an EyeTable
public class TsvLoader {
	private final EyeTable table;
	String content; 
	StopWatch watch;
	/**
	 * Separator, "\t" or ","; fields are cut with indexOf on it, and splitterLength moves colStart
	 * past it.
	 */
	private String splitter;
	private int splitterLength;
	
	/**
	 * Date pattern used for Date, DateOnly and DateList fields; createDate may replace it with one
	 * of altFormats, and later DateList parsing then uses the replacement too.
	 */
	public DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	public SimpleDateFormat [] altFormats = new SimpleDateFormat [] {
		new SimpleDateFormat("M/d/yyyy"),	
		new SimpleDateFormat("d-MMM-yy")
	};

	
	/**
	 * When set, String column values are interned, so repeated values share one instance.
	 */
	public boolean internStrings;
	/**
	 * Set after the first date parse attempt; once true, a failing date no longer tries
	 * altFormats.
	 */
	boolean parsedServerDate;
	
	public TsvLoader(EyeTable newTable, String newContent) {
		this(newTable, newContent, "\t");
	}
	private TsvLoader(EyeTable newTable, String newContent, String splitter) {
		table = newTable;
		content = newContent;
		this.splitter = splitter;
		splitterLength = splitter.length();
	}
	public static void load(EyeTable table, String newContent) {
		new TsvLoader(table, newContent).run();
	}
	public static void load(EyeTable results, String newContent, String splitter) {
		TsvLoader loader = new TsvLoader(results, newContent, splitter);
		loader.run();
	
	}
	public static EyeTable load(File file, boolean createIndex) {
		if (!file.exists()) {
			throw new IllegalStateException(FileUtil.getCannonicalPath(file) + " does not exist");
		}
		String content = FileUtil.load(file);
		return load(content, createIndex);
	}
	
	public static EyeTable load(String content, boolean createIndex) {
		EyeTable t = new EyeTable();
		t.useIndex = createIndex;
		TsvLoader loader = new TsvLoader(t, content);
		loader.splitter = "\t";
		loader.splitterLength = loader.splitter.length();
		loader.run();
		return t;
	}
	
	/**
	 * Builds table directly from comma-separated content, as fast as we can, building
	 * to usual standards.
	 */
	
	public static EyeTable loadCsv(String content) {
		EyeTable t = new EyeTable();
		t.useIndex = false;
		TsvLoader loader = new TsvLoader(t, content);
		loader.splitter = ",";
		loader.splitterLength = loader.splitter.length();
		loader.run();
		return t;
	}
	
	boolean inferTypes = false;
	
	/**
	 * Builds table directly, as fast as we can, building
	 * to usual standards.
	 */
	public void run() {
		watch = new StopWatch("TsvLoader", false);
		// Parsed rows are appended straight into the table's own row list.
		ArrayList<Object[]> rows = table.rows;
		List<String> columnNames = table.getColumnNames();
		String [] lines = getLines();
		int i ;
		int size = columnNames.size();
		// With no column names preset, the first line is split and passed to
		// addColumnNamesWithTypes; otherwise the existing columns drive parsing.
		if (size == 0) {
			table.addColumnNamesWithTypes(lines [0].split(splitter));
			size = columnNames.size();
		}
		
		ArrayList<EyeType> columnTypes = table.ensureColumnTypes();
		boolean useIndex = table.useIndex;
		HashMap<Object, Object[]> rowMap = null;
		// Each row is later put into this map under its first column value; a duplicate key
		// replaces the earlier map entry, while both rows stay in rows.
		if (useIndex) {
			rowMap = new HashMap<Object, Object[]>();
			table.setRowMap(rowMap);
		}
		EyeType[] types = columnTypes.toArray(new EyeType[0]);
		int length = lines.length;
		String rawRow = null;
		// The scan below steps past leading lines shorter than three characters and then past the
		// first longer line, the header, so data starts on the line after it.
		i = 0;

		while (lines [i++].length() < 3); // eat up any column names or comments
		
		try {
		for (; i < length; i++) {
		
			rawRow = lines [i];
			// Lines starting with "#" and lines under three characters are skipped anywhere in the
			// data.
			if (rawRow.startsWith("#"))
				continue;
			if (rawRow.length() < 3)
				continue;
			// Fields beyond the column count are ignored. A line with too few fields fails:
			// colStart passes the end of the line, substring throws, and the error is reported as
			// "Cannot select column".
			Object[] row = new Object[size];
		
			int colStart = 0;
			int colStop = 0;
			boolean useComma = splitter.equals(",");
			for (int j = 0; j < size; j ++) {
				
				EyeType type = types [j];
				colStop = rawRow.indexOf(splitter, colStart);
				if (colStop == -1) {
					colStop = rawRow.length();
				}
				// A CSV field starting with a quote runs to its closing quote, skipping doubled
				// quotes. For "a,""b""",3 the scan finds quotes at 3, 6 and 8; the quote at 3 is
				// followed by one at 4 and the quote at 6 by one at 7, so both are skipped, and
				// the quote at 8 is followed by a comma. That gives colStop 9 and the value a,"b".
				if (useComma) {
					if (rawRow.indexOf('"',  colStart) == colStart)
					{
						int quoteAt = rawRow.indexOf('"', colStart + 1);
						while (quoteAt != -1 && quoteAt + 1 < rawRow.length() && rawRow.charAt(quoteAt + 1) == '"') {
							quoteAt = rawRow.indexOf('"', quoteAt + 2);
						}
						colStop = quoteAt + 1;
						// An unmatched opening quote leaves quoteAt at -1, so colStop becomes 0.
						if (colStop == 0) {
							throw new IllegalStateException("We have an unmatched quote in : " + rawRow);
						}
						
					}
				}
				
				// the short version is quote the whole field if the field contains a comma, and escape quotes in the field with a doubled quote.
				
				Object parsed;
				
				String toParse;
				try {
					toParse = rawRow.substring(colStart, colStop);
				} catch (Throwable e) {
					throw new IllegalArgumentException("Cannot select column " + j + " using " + colStart + " to " + colStop + " with row \n" + rawRow);
				}
				// in the case we have a quoted string, we need to replace doubled quotes back to a single quote
				// the computation below ensures we only check the two spanning chars but not any internal chars, which are more expensive to check
				if (toParse.length() > 2 && toParse.charAt(0) == '"' && toParse.charAt(toParse.length() -1 ) == '"') {
					toParse = toParse.substring(1, toParse.length() - 1);
					toParse = toParse.replace("\"\"", "\"");
				}
				// The next field starts just past the separator that follows colStop, which for a
				// quoted field is past the closing quote.
				colStart = colStop + splitterLength;
				
				// An empty field and the table's exportNullToken both count as missing and take
				// the type defaults in the else branch.
				if (toParse.length() != 0 && ! toParse.equals(table.exportNullToken)) {
					try {
					switch (type) {
					case Float:
					case Percent:
					case Price:
						if ("nan".equals(toParse)) {
							parsed = Double.NaN;
						} else {
							parsed = Double.parseDouble(toParse);
						}
						break;
					case Long:
						parsed = Long.parseLong(toParse);
						break;
					case Integer:
						parsed = Integer.parseInt(toParse);
						assert parsed != null; // the above should throw number error
						break;
					case String:
						parsed = toParse;
						if (internStrings && toParse != null)
							parsed = toParse.intern();
						break;
					case DateTime:
						long time = Long.parseLong(toParse);
						parsed = new Date(time);
						break;
					// Date columns store epoch milliseconds as a Long, while DateOnly stores the
					// Date itself; a null from createDate (the "N/A" case) stays null.
					case Date:
						Date date = createDate(toParse);
						if (date != null) {
							parsed = date.getTime();
						} else
							parsed = null;
						break;
					case DateOnly:
						Date dateOnly = createDate(toParse);
						parsed = dateOnly;
						break;
					case Boolean:
						// Matching ignores case: true, t, yes and 1 give true; false, f, no and 0
						// give false; anything else fails the line.
						String toCompare = toParse.toLowerCase();
						if (toCompare.equalsIgnoreCase("true") ||
								toCompare.equals("t") ||
								toCompare.equals("yes") ||
								toCompare.equals("1")){
							parsed = true;
						} else if (
								toCompare.equals("false") ||
								toCompare.equals("f") ||
								toCompare.equals("no") ||
								toCompare.equals("0")){
							parsed = false;
						} else {
							throw new RuntimeException("Bad boolean value " + toParse);
						}
						break;
					case StringList:
						if (StringUtil.isEmpty(toParse)) {
							parsed = null;
						} else {
							// "##" separates list items, as TsvExportVisitor writes them;
							// StringList yields a String array and DateList a List of Dates parsed
							// with the current format.
							parsed = toParse.split("##");
						}
						break;
						
					case DateList:
						if (StringUtil.notEmpty(toParse)) {
							String[] data = toParse.split("##");
							List<Date> dates = new ArrayList<Date>();
							for (String element :data) {
								dates.add(format.parse(element));
							}
							parsed = (dates);
						} else {
							parsed = null;
						}
						 break;
					case pickFilter:
					case homework:
						if (StringUtil.notEmpty(toParse)) {
							// The field holds a numeric id, which is handed with the column type
							// to ServiceEnv's ensureRef.
							Long id = Long.parseLong(toParse);
							parsed = ServiceEnv.get().ensureRef(id, type); 
						} else {
							parsed = null;
						}
						break;
					default:
						throw new RuntimeException("Don't know how to handle " + type);
					}
					} catch (Throwable e) {
						// The message names the value, raw line, column and type; the outer catch
						// wraps it again with the line text.
						throw new RuntimeException("Encountered error while parsing " + toParse
								+ " in row " + rawRow +  "\n expected column was " + columnNames.get(j) + " of type " + type , e);
					}
				} else {
					// set a value for null.  For column types, set the null appropriately
					if (type == EyeType.Float) {
						parsed = Double.NaN;
					} else if (type == EyeType.Percent) {
						parsed = Double.NaN;
					} else if (type == EyeType.Long) {
						parsed = 0L;
					} else if (type == EyeType.Boolean) {
						parsed = false;
					} else {
						parsed = null;
					}
				}
				
				row[j] = parsed;
			}
				
			if (useIndex)
				rowMap.put(row[0], row);
			rows.add(row);
		}
		if (rows.size() > 0 && table.getColumnNames() != null) {
			assert rows.get(0).length == table.getColumnCount();
		}
		} catch (Exception e) {
			throw new RuntimeException("'" + rawRow + "' was not processed correctly", e);
		}
		if (table.useIndex) {
			table.setRowMap(rowMap);
		}
		watch.report("Loaded Table index:" + useIndex);		
	}
	/**
	 * TODO: this is not thread safe because it does not clone formats.
	 */
	protected Date createDate(String toParse) throws ParseException {
		// Tries the current format first. On the first ever failure it tries each of altFormats in
		// turn and keeps the first one that parses as the format for all later dates. For example,
		// "3/5/2020" fails yyyy-MM-dd and is then parsed with M/d/yyyy, which stays in use. After
		// that first attempt, only "N/A" returns null; any other failure is rethrown.
		Date parsed;
		Date dateOnly = null;
		try {
			dateOnly = this.format.parse(toParse);
			parsedServerDate = true;
		} catch (Throwable e) {
			if (parsedServerDate) {
				if ("N/A".equals(toParse)) {
					return null;
				} else
					throw ExceptionUtil.wrap(e);
			} else {
				parsedServerDate = true;

				// A format that fails throws, which the empty catch swallows, so dateOnly stays
				// null and the loop moves on to the next format.
				for (SimpleDateFormat format : altFormats) {
					try {
						dateOnly = format.parse(toParse);
						this.format = format;

						Log.info("Switching to date format " + ArrayUtil.indexOf(altFormats, format), "data");

						break;
					} catch (Throwable e1) {
					}
				}
				if (dateOnly == null)
					throw ExceptionUtil.wrap(e);
			}

		}
		
		DateUtil.makePure(dateOnly);
		parsed = dateOnly;
		return parsed;
	}

	/**
	 * Every \r is removed so CRLF input splits on \n alone; String.split also drops trailing empty
	 * lines.
	 */
	protected String[] getLines() {
		if (content.contains("\r")) {
			content = content.replace("\r", ""); // make one pass
			watch.report("Getting rid of \\r" + table.getName(), false);
		}
		watch.report("replace \\r", false);
		String[] lines = this.content.split("\n");
		watch.report("Split line for " + table.getName(), false);
		return lines;
	}
}
