package eye.util;

import eye.util.logging.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Receives the rows of a tab separated file read by an AbstractFileImportProcess
 * and turns each row into a map of column name to value. Columns named
 * "name:Type" (Integer, Long, Double, Boolean, Date) have their values parsed.
 */
public class FileImportVisitor {

	public String path;
	public List<String> columnNames = new ArrayList<>();
	public String[] colTypes;
	public String[] curRow;
	/** index of the next entry of the current row */
	public int rowPos;
	public int rowNum;
	/** number of rows processed */
	public int codeLine;
	public String commentIndicator = "#";

	private String[] colNames;
	private final Set<String> warned = new HashSet<>();

	public static boolean isEmpty(Object x) {
		return x == null || isEmpty(x.toString());
	}

	public static boolean isEmpty(String x) {
		return x == null || x.trim().length() == 0;
	}

	public void clear() {
		columnNames.clear();
		colNames = null;
		colTypes = null;
		curRow = null;
		rowPos = 0;
		rowNum = 0;
		codeLine = 0;
		warned.clear();
	}

	public void finish() {
		Log.config("Imported " + codeLine + " rows from " + path, Log.Cat.FILE);
	}

	public String[] getColNames() {
		return colNames;
	}

	public int getColSize() {
		return colNames.length;
	}

	/** Throws t, unless the visitor goes on after such errors */
	public void maybeThrow(RuntimeException t) {
		if (stopOnError(t))
			throw t;
		warn(t.getMessage());
	}

	public Object processRow() {
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 0; i < colNames.length; i++) {
			row.put(colNames[i], parseValue(i, curRow[i]));
		}
		return row;
	}

	public void setColNames(String[] colNames) {
		this.colNames = colNames;
	}

	public void start() {
		Log.config("Importing " + path + " with columns " + Arrays.toString(colNames), Log.Cat.FILE);
	}

	/** By default every error stops the import */
	public boolean stopOnError(Throwable t) {
		return true;
	}

	public String toStringCurrentState() {
		return "Row " + rowNum + ", entry " + rowPos + " of " + path + ": ";
	}

	@Override
	public String toString() {
		return toStringCurrentState() + Arrays.toString(curRow);
	}

	/** Checks a processed row; subclasses throw on a bad row */
	public void validateRow(Object row) {
	}

	/** Logs each kind of warning once per file */
	public void warn(String key) {
		if (warned.add(key))
			Log.warning(toStringCurrentState() + key, Log.Cat.FILE);
	}

	protected Object parseValue(int col, String value) {
		String type = colTypes == null ? null : colTypes[col];
		if (type == null || isEmpty(value))
			return value;
		try {
			Class<?> c = "Date".equals(type) ? Date.class : Class.forName("java.lang." + type);
			return ObjectUtil.parseValue(c, value);
		} catch (ClassNotFoundException e) {
			throw new UtilException("Unknown type " + type + " for column " + colNames[col], e);
		}
	}
}
