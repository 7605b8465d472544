package eye.transfer;

import eye.NameInfo;
import eye.service.ConnectionService;
import eye.util.BooleanUtil;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.EyeMap;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.charactoristic.Filter;
import eye.util.collection.AbstractIterable;
import eye.util.collection.ArrayUtil;
import eye.util.logging.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.ArrayUtils;

/**
 * a simple table model where is each column has a separate type optional
 * metadata a table can be associated with can be available through map
 * interface. We could have Map<Object, Object[]> but that just gets
 * cumbersome. It would be nice not to need this data type and use a table as
 * our metadata structure.
 */
public class EyeTable extends EyeData {

	public interface TableQuery {

		Boolean matches(int row);

	}
	public class ColumnNotFoundException extends
			RuntimeException {

		public String column;

		public ColumnNotFoundException(String column) {
			// An inner class so the message can list the enclosing table's current columns.
			super("Cannot find column " + column + " current columns are "
					+ getColumnNames() + " ");
			this.column = column;
		}

	}

	public boolean useIndex;

	public static int PRETTY_PRINT_COL_SIZE = 30;

	public static String COLUMN_NAMES = "columnNames";

	public static String COLUMN_TYPES = "columnTypes";

	public static String COLUMN_COLORS = "columnColors";

	public static String COLUMN_ZOOMS = "columnZooms";

	public static String COLUMN_LABELS = "columnLabels";

	public static String COLUMN_DESCRIPTIONS = "columnDescriptions";

	public static int NUM_ROWS_TO_SHOW = 10;

	/**
	 * Token exported for null values
	 */
	public String exportNullToken = "NULL";

	/**
	 * Token exported for false values
	 */
	public String exportFalseToken = "FALSE";

	/**
	 * Token exported for true values
	 */
	public String exportTrueToken = "TRUE";
	/**
	 * typically in a simple table the first row is column names this is a
	 * convenience variable
	 */
	public ArrayList<String> columnNames = new ArrayList<String>();

	/**
	 * keeps track of column types
	 */
	protected ArrayList<EyeType> columnTypes;

	/**
	 * As an optimization raw data in TSV format is kept and only parsed on
	 * init()
	 */
	public transient String rawData;

	/** the actual row data * */
	protected ArrayList<Object[]> rows = new ArrayList<Object[]>();

	/**
	 * The index column
	 */
	private int indexCol;

	/**
	 * Indicates if init() has run yet
	 */
	private boolean initted;

	/**
	 * HashMap keyed by the ID column.
	 */
	private transient HashMap<Object, Object[]> rowMap = null;

	public EyeTable() {
		setType("Table");
	}

	public EyeTable(String name) {
		this();
		setName(name);
	}

	public final void addColumn(int columnId, String name, EyeType type) {
		addColumnName(columnId, name);
		addColumnType(columnId, type);
	}

	public final void addColumn(String name, EyeType type) {
		// Brings the types list up to the name count first so that the new type lands at the same
		// index as the new name.
		if (type != null)
			ensureColumnTypes();
		assert type != null;
		addColumn(getColumnNames().size(), name, type);
	}

	public void addColumnColor(String colLabel, String object) {
		addColumnMetaData(COLUMN_COLORS, colLabel, object, "#000000");
	}

	public void addColumnDescription(String colLabel, String value) {
		addColumnMetaData(COLUMN_DESCRIPTIONS, colLabel, value, "");
	}

	public final void addColumnName(int i, String name) {
		getColumnNames().add(i, name);
	}

	public final void addColumnNames(String... columnNameArray) {
		Collections.addAll(getColumnNames(), columnNameArray);
		// Types are only filled in when a non-empty types list already exists; otherwise inference
		// waits for init().
		if ((columnTypes != null) && (columnTypes.size() > 0))
			ensureColumnTypes();
	}

	public final void addColumnNamesAndTypes(List<String> newColumnNames,
			List<EyeType> newColumnTypes) {
		getColumnNames().addAll(newColumnNames);
		columnTypes.addAll(newColumnTypes);
	}

	/**
	 * Colon is used as a separator. If you need a colon in a column name you
	 * can use Enum.valueOf(type) and directly manipulate the arrays
	 * 
	 * @param columnNameArray
	 */
	public final void addColumnNamesWithTypes(String... columnNameArray) {
		ensureColumnTypes();
		for (String name : columnNameArray) {
			if (name == null)
				throw new IllegalArgumentException(
						"Column names cannot be null or empty");
			EyeType type;
			if (name.contains(":")) {
				// Spaces around the colon are allowed, e.g. "price : Float". An unknown type name
				// makes valueOf throw IllegalArgumentException.
				String[] parts = name.split(" *: *");
				type = EyeType.valueOf(parts[1]);
				name = parts[0];
			} else
				type = inferTypeFor(name);

			columnNames.add(name);
			columnTypes.add(type);
		}
	}

	/**
	 * Adds columns from a comma separated list of name or name:type entries
	 * 
	 * @param colAndTypes
	 */
	public void addColumns(String colAndTypes) {
		// Example: "id:Integer, name" adds id as Integer and name with a type inferred from its
		// name, here String.
		for (String colDef : colAndTypes.split(" *, *")) {

			String[] nameAndType = colDef.split(" *: *");
			String name = nameAndType[0].trim();
			EyeType type;
			if (nameAndType.length > 1)
				type = EyeType.valueOf(nameAndType[1].trim());
			else
				type = inferTypeFor(name);
			addColumn(name, type);
		}
	}

	public void addColumnType(int i, EyeType type) {
		// A missing types list can only be started at index 0; any other index throws.
		if (columnTypes == null)
			if (i != 0)
				throw new IllegalStateException("cannot add type to index " + i);
			else
				columnTypes = new ArrayList<EyeType>();

		columnTypes.add(i, type);
		// Types may lag behind names but must never outnumber them.
		assert getColumnTypes().size() <= getColumnNames().size();
	}

	public final void addColumnTypes(EyeType... columnTypesArray) {
		if (getColumnTypes() == null)
			setColumnTypes(columnTypesArray);
		else
			Collections.addAll(getColumnTypes(), columnTypesArray);

		assert getColumnTypes().size() <= getColumnNames().size() : getColumnNames()
				+ " should be at least as big as the number of types";

	}

	/** Adds a row from a map of column names to values */
	public void addRow(HashMap<String, Object> row) {
		// Columns missing from the map stay null; a key that is not a column throws.
		Object newRow[] = new Object[getColumnCount()];
		for (Map.Entry<String, Object> entry : row.entrySet()) {
			int index = getColumnIndex(entry.getKey());
			if (index == -1)
				throw new IllegalStateException(entry.getKey()
						+ " does not exist in " + getColumnNames());
			newRow[index] = entry.getValue();
		}
		addRow(newRow);

	}

	/**
	 * Adds a row from a list of values, one per column
	 */
	public void addRow(List values) {
		addRow(values.toArray());
	}

	public void addRow(Object... values) {
		init();
		checkValues(values);
		rows.add(values);
		rowMap = null;
	}

	/**
	 * 
	 * @param rows
	 */
	public void addRows(ArrayList<Object[]> rows) {
		init();
		for (Object[] row : rows) {
			checkValues(row);
			this.rows.add(row);
		}
		if (!rows.isEmpty())
			rowMap = null;
	}

	/**
	 * Missing trailing values are filled with nulls
	 * 
	 * @param values
	 */
	public final <T> void addRowWithNulls(List<T> values) {
		addRowWithNulls(values.toArray());
	}

	/*
	 * TODO : common code with constructors
	 */
	public void addRowWithNulls(Object... values) {
		init();
		assert getColumnNames() != null;
		// Example: with 3 columns, [a] becomes [a, null, null]. More values than columns throws.
		if (values.length < getColumnNames().size())
			values = ArrayUtil.resize(values, getColumnNames().size());
		else if (values.length > getColumnNames().size())
			throw new IllegalArgumentException("Too many columns in "
					+ Arrays.toString(values) + " expected "
					+ getColumnNames().size());
		assert typeCheck(values);
		rows.add(values);
		rowMap = null;
	}

	/**
	 * You can create rows smaller than the number of columns; the missing
	 * values are null
	 * 
	 * @param elements
	 */
	public void addShortRow(Object... elements) {
		// Copies to the column count, padding with nulls. A longer array is cut to fit.
		elements = Arrays.copyOf(elements, columnNames.size());
		addRow(elements);
	}

	public void adjustRowSizes() {
		int columnCount = getColumnCount();
		for (int i = 0; i < getRowCount(); i++)
			if (rows.get(i).length < columnCount)
				rows.set(i, Arrays.copyOf(rows.get(i), columnCount));
		rowMap = null;
	}

	/** Same as getRows() */
	public List<Object[]> allRows() {
		return getRows();
	}

	public int appendColumn(String name, EyeType type, Object defaultValue) {
		int myIndex = columnNames.size();
		columnNames.add(name);
		columnTypes.add(type);
		for (int i = 0; i < getRowCount(); i++) {
			Object[] row = rows.get(i);
			// Each row is replaced by a longer copy, so row arrays held elsewhere no longer belong
			// to the table.
			rows.set(i, ArrayUtils.add(row, defaultValue));
		}
		rowMap = null;
		return myIndex;
	}

	/**
	 * Appends a value to the end of the given row
	 * 
	 * @param row
	 * @param value
	 */
	public void appendToRow(int row, Object value) {
		// Only this row grows; no column name or type is added.
		Object[] rowArray = rows.get(row);
		rowArray = ArrayUtil.append(rowArray, value);
		rows.set(row, rowArray);
		rowMap = null;
	}

	/**
	 * Check to make sure row values match our column values
	 * 
	 * @param values
	 */
	public void checkValues(Object... values) {
		// Every check here is an assert, so with assertions disabled any row length or value type
		// is accepted.
		assert getColumnNames() != null;
		assert values.length == getColumnNames().size() : "Wrong number of columns\n"
				+ StringUtil.columns(40, getColumnNames())
				+ "\n"
				+ StringUtil.columns(40, values)
				+ "\n should match, expected "
				+ getColumnNames().size()
				+ " got "
				+ values.length;
		assert values.length == getColumnTypes().size();

		assert typeCheck(values);
	}

	public void clearRawData() {
		rawData = null;
	}

	/**
	 * If you change a cloned row, you must set the row afterwards
	 * @param i
	 * @return
	 */
	public Object[] cloneRow(int i){
		Object[] row = getRow(i);
		return (Object[])row.clone();
	}
	/**
	 * return true if the given columnName is present
	 * 
	 * @param columnName
	 * @return
	 */
	public boolean containsColumn(String columnName) {
		return columnNames.contains(columnName);
	}

	/**
	 * Copies the table, including copies of its rows
	 * 
	 * @return
	 */
	public EyeTable copy() {
		try {
			// Lists and row arrays are replaced by copies, so the two tables can be edited apart.
			// Cell values are shared.
			EyeTable t = (EyeTable) clone();
			t.rows = new ArrayList<Object[]>();
			t.rowMap = null;
			t.columnNames = (ArrayList<String>) this.columnNames.clone();

			if (columnTypes != null)
				t.columnTypes = (ArrayList<EyeType>) this.columnTypes.clone();
			for (Object[] row : rows)
				t.rows.add(row.clone());
			return t;

		} catch (CloneNotSupportedException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * Copies the table without its rows
	 * 
	 * @return
	 */
	public EyeTable copyEmpty() {
		try {
			EyeTable t = (EyeTable) clone();
			t.rows = new ArrayList<Object[]>();
			t.rowMap = null;
			t.columnNames = (ArrayList<String>) this.columnNames.clone();

			if (columnTypes != null)
				t.columnTypes = (ArrayList<EyeType>) this.columnTypes.clone();
			return t;

		} catch (CloneNotSupportedException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * Adds an empty row
	 */
	public final void createRow() {
		Object[] objs = new Object[columnNames.size()];
		addRow(objs);
	}

	/**
	 * Maps each value of the index column to the first row holding it
	 *
	 * @param index
	 * @return
	 */
	public HashMap<Object, Object[]> createRowMap(int index) {
		// For duplicate keys the first row wins, because later rows are only stored when the key
		// has no entry yet. A null key also takes the first row holding null.
		init();
		HashMap<Object, Object[]> map = new HashMap<Object, Object[]>();
		for (Object[] row : rows) {
			if (map.get(row[index]) == null)
				map.put(row[index], row);

		}
		return map;

	}

	/**
	 * TODO : need to check for dups 
	 * 
	 * @return
	 */
	public ArrayList<EyeType> ensureColumnTypes() {
		if (columnTypes == null)
			inferColumnTypes();
		else if (columnTypes.size() < getColumnNames().size())
			inferColumnTypes();
		assert columnTypes.size() == getColumnNames().size() : columnTypes
				.size()
				+ " should equal "
				+ getColumnNames().size();
		return getColumnTypes();
	}

	/**
	 * Returns the raw data, exporting the table as TSV if there is none
	 *
	 * @return
	 */
	public String ensureRawData() {
		String rawData = this.rawData;
		// The exported TSV is returned but not stored, so each call without raw data exports
		// again.
		if (rawData == null) {
			TsvExportVisitor exporter = new TsvExportVisitor();
			rawData = exporter.runToString(this);
		}
		return rawData;
	}

	/**
	 * Get an existing row with key, or create it. Operates like a map getter or
	 * entryGet.
	 * 
	 * @param key
	 */
	public Object[] ensureRow(Object key) {
		// getRowById builds the row map if needed, so rowMap is non-null by the time the new row
		// is put into it.
		Object[] row = getRowById(key);
		if (row == null) {
			row = new Object[getColumnNames().size()];
			rowMap.put(key, row);
			rows.add(row);
			// The key is written to column 0, whatever indexCol says.
			row[0] = key;
		}
		return row;
	}
	/**
	 * Creats a row map if none exists and returns it
	 * 
	 * @return
	 */
	public HashMap<Object, Object[]> ensureRowMap() {
		if (rowMap == null)
			// TODO : need to figure out how this relates to useIndex
			// and indexCol
			rowMap = createRowMap(indexCol);
		return rowMap;
	}

	/**
	 * The user will generally use column names when coding, the computer is
	 * always using 0...n When using a GUI this conversion is often done by the
	 * table editor So it's sad that this logic keeps getting copy / pasted
	 * onwards
	 * 
	 * @param column
	 * @return
	 */
	public int findColumn(Object column) {
		// Numbers are returned as-is without a range check.
		if (column instanceof Number)
			return ((Number) column).intValue();
		String columnName = (String) column;
		int index = columnNames.indexOf(columnName);
		if (index == -1) {
			index = StringUtil.ignoreCaseIndexOf(columnNames, columnName);
			if (index == -1)
				throw new ColumnNotFoundException(columnName);
			// The case-insensitive match is a fallback. With assertions enabled a wrong-case name
			// fails here; with them disabled it resolves to the matching column.
			assert false : columnName + " is the wrong case";
		}
		return index;
	}

	/**
	 * The user will generally use column names when coding, the computer is
	 * always using 0...n
	 * 
	 * skip an index if == -1
	 * 
	 * @param columns
	 * @return
	 */
	public int findColumn(Object... columns) {
		// Candidates are tried in order and the first that resolves wins. A Number returns at
		// once, so later names are never looked at.
		for (Object column : columns) {
			if (column instanceof Number)
				return ((Number) column).intValue();
			String columnName = (String) column;
			int index = columnNames.indexOf(columnName);
			if (index == -1)
				index = StringUtil.ignoreCaseIndexOf(columnNames, columnName);
			if (index != -1)
				return index;
		}
		throw new ColumnNotFoundException(Arrays.toString(columns));
	}

	/**
	 * Warning does not abort if it finds an unordered date. This might be
	 * useful for some debugging.
	 * 
	 * @param d
	 * @param column
	 * @return first row that is before or equal to d
	 */
	public int findDateDecendingOrder(Date d, int column) {
		int row = 0;
		while (row < rows.size()) {
			Object cand = getValueAt(row, column);
			boolean beforeOrEqual = DateUtil.beforeOrEquals(cand, d);
			if (beforeOrEqual)
				return row;

			row++;

		}

		return -1;
	}

	public String formatValue(Object value, int colX) {
		EyeType type = getColumnTypes().get(colX);
		return type.format(value);
	}

	/**
	 * TODO : I have mismatching names here. I assume that Table and Record will
	 * merge someday (a table could be a single record) it's weird that I have
	 * get but not set
	 * 
	 * @param row
	 * @param col
	 * @return
	 */
	public final <X> X get(int row, int col) {
		return (X) getValueAt(row, col);
	}

	/** may throw exception ? */
	public Boolean getBoolean(int row, int col) {
		if (row < 0)
			row = getRowCount() + row;
		Object value = getValueAt(row, col);
		return BooleanUtil.toBooleanObject(value);
	}

	public final int getColumnCount() {
		return getColumnNames().size();
	}

	/**
	 * Returns an iterator over the non-null values of a column.
	 * 
	 * @param col
	 * @return
	 */
	public <C> Iterable<C> getColumnData(final int col, Class<C> clazz) {
		init();
		return new AbstractIterable<C>() {

			int rowNext = 0;

			@Override
			protected C computeNext() {
				// getRowCount is read on every step, so rows added during iteration are also
				// returned. Null cells are skipped, not returned.
				while (rowNext < getRowCount()) {
					C value = (C) getValueAt(rowNext++, col);
					if (value != null)
						return value;
				}
				endOfData();
				return null;
			}
		};
	}

	/**
	 * For attributes besides type and name where the value of the field is a
	 * list of values one per column... like zoom and color.
	 * 
	 * @param <T>
	 * @param colIdx
	 * @param key
	 * @return
	 */
	public <T> T getColumnData(int colIdx, String key) {
		List values = (List) get(key);
		// not every colmn has to have a value
		if (values != null && values.size() > colIdx)
			return (T) values.get(colIdx);
		return null;

	}

	/**
	 * this field is common enough be codified. The actual array might not
	 * contain all the actually columns present so one might expect null checks
	 * 
	 * @param col
	 * @return
	 */
	public final String getColumnDescription(int col) {
		List<String> columns = (List<String>) get(COLUMN_DESCRIPTIONS);
		if (columns != null && columns.size() > col)
			return columns.get(col);
		return null;
	}

	public final String getColumnDescription(String colName) {
		return getColumnDescription(findColumn(colName));
	}

	public int getColumnIndex(String key) {
		return getColumnNames().indexOf(key);
	}

	public String getColumnName(int column) {
		return getColumnNames().get(column);
	}

	/**
	 * Public because of long persistence history. should prbly be package.
	 * 
	 * @return
	 */
	public final ArrayList<String> getColumnNames() {
		return columnNames;
	}

	/***
	 * The get methods should call init, but getColumnTypes does not.
	 * Interesting.
	 * 
	 * @return
	 */
	public final ArrayList<EyeType> getColumnTypes() {
		return columnTypes;
	}

	public Date getDate(int row, int col) {
		if (row < 0)
			row = getRowCount() + row;
		Object value = getValueAt(row, col);
		return DateUtil.toDate(value);
	}

	public Date getDate(int row, String col) {
		return getDate(row, findColumn(col));
	}

	/**
	 * Returns the value as a double, parsing strings and mapping booleans to 1
	 * or 0; null gives NaN.
	 * 
	 * @param rowIdx
	 * @param colIdx
	 * @return
	 */
	public double getDouble(int rowIdx, int colIdx) {
		Object value = get(rowIdx, colIdx);
		// A null value gives NaN rather than 0, unlike getInt, which gives 0.
		if (value == null)
			return Double.NaN;
		else if (value instanceof Number)
			return ((Number) value).doubleValue();
		else if (value instanceof String)
			return NumberUtil.parseDouble((String) value);
		else if (value instanceof Boolean)
			return (value == Boolean.TRUE) ? 1.0 : 0.0;
		else
			throw new IllegalStateException("Cannot cast " + value
					+ " to a double");
	}

	public Set getIds() {
		return ensureRowMap().keySet();
	}

	public int getIndexCol() {
		return indexCol;
	}

	/**
	 * Returns the value as an int, or 0 if it is null
	 * 
	 * @param rowIdx
	 * @param colIdx
	 * @return
	 */
	public int getInt(int rowIdx, int colIdx) {
		Object value = get(rowIdx, colIdx);
		if (value == null)
			return 0;
		else
			return NumberUtil.toInteger(value);
	}

	public int getInt(int row, int col, int defaultValue) {
		// A negative column returns the default, so a -1 from getColumnIndex can be passed
		// straight in.
		if (col < 0)
			return defaultValue;
		Object value = getValueAt(row, col);
		if (value == null)
			return defaultValue;
		else if (value instanceof Number)
			return ((Number) value).intValue();
		else if (value instanceof String) {
			String s = ((String) value).trim();
			// A blank or whitespace-only string gives the default; other non-numeric text throws
			// NumberFormatException.
			return s.isEmpty() ? defaultValue : Integer.parseInt(s);
		} else
			throw new IllegalStateException("Cannot cast " + value
					+ " to an int");
	}

	/**
	 * short labels to display in column headings
	 * 
	 * @param colIdx
	 * @return
	 */
	public String getLabel(int colIdx) {
		return getColumnData(colIdx, COLUMN_LABELS);
	}

	public final String getLabel(String colName) {
		return getLabel(findColumn(colName));
	}

	public final Long getLongAt(int row, int col) {
		// A non-numeric value throws ClassCastException here.
		Number obj = (Number) getValueAt(row, col);
		if (obj == null)
			return null;
		else if (obj instanceof Long)
			return (Long) obj;
		else
			return obj.longValue();
	}

	public final Long getLongAt(int row, String col) {
		return getLongAt(row, findColumn(col));
	}

	public String getName(int colIdx) {
		return getColumnNames().get(colIdx);
	}

	/**
	 * Returns the row, or null if the index is out of range
	 * 
	 * @param row
	 * @return
	 */
	public Object[] getRow(int row) {
		// no call to init needed
		if (row >= 0 && row < rows.size())
			return rows.get(row);
		return null;
	}

	public EyeMap<Object> getRowAsMap(int index) {
		init();
		Object[] row = getRow(index);
		EyeMap<Object> rowAsMap = getRowAsMap(row);
		return rowAsMap;
	}

	public EyeMap<Object> getRowAsMapById(Object id) {
		init();
		Object[] row = getRowById(id);
		return getRowAsMap(row);
	}

	/**
	 * return null if not found
	 * 
	 * @param key
	 * @return
	 */
	public Object[] getRowById(Object key) {
		Object[] result = ensureRowMap().get(key);
		return result;
	}

	/**
	 * number of rows with data.
	 * 
	 * @return
	 */
	public final int getRowCount() {
		init();
		return rows.size();
	}

	public int getRowIndex(Object[] row) {
		return rows.indexOf(row);

	}

	/**
	 * BUG, if you override rows you must also override row map
	 * 
	 * TODO : rowSorter?
	 * 
	 * @return
	 */
	public final ArrayList<Object[]> getRows() {
		init();
		return rows;
	}

	public EyeType getType(int col) {
		// Without a types list every column reads as String.
		if (columnTypes == null)
			return EyeType.String;
		else
			return columnTypes.get(col);
	}

	/**
	 * Negative rows count back from the end
	 * 
	 * @param row
	 * @param col
	 * @return
	 */
	public Object getValueAt(int row, int col) {
		// Negative rows count back from the end. With 5 rows, -1 reads row 4.
		if (row < 0)
			row = getRowCount() + row;
		Object[] rowArray = rows.get(row);
		try {
			return rowArray[col];
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new ArrayIndexOutOfBoundsException(Arrays.toString(rowArray)
					+ " does not have " + col);
		}
	}

	/**
	 * Cast up to the needed value
	 * 
	 * @param row
	 * @param col
	 * @return
	 */
	public final <T> T getValueAt(int row, String col) {
		int columnIndex = findColumn(col);
		return (T) getValueAt(row, columnIndex);
	}

	/**
	 * Probably not the fastest implementation but might be adequate for some
	 * calls
	 * 
	 * @param key
	 * @param column
	 * @return
	 */
	public <T> T getValueById(Object key, String column) {
		int col = findColumn(column);
		Object[] row = getRowById(key);
		assert row != null;
		return (T) row[col];
	}

	/**
	 * Columns without zoom data default to non zoom
	 * 
	 * @param col
	 * @return
	 */
	public final boolean getZoom(int col) {
		List<Boolean> columns = (List<Boolean>) get(COLUMN_ZOOMS);
		// No zoom list means no column zooms.
		if (columns == null)
			return false;
		return columns.get(col);
	}

	/**
	 * Infers types from column names for columns that have none yet
	 */
	public void inferColumnTypes() {
		if (columnTypes == null) {

			// all we know are the column names at this point
			// inferring types is just guess workd
			ArrayList<EyeType> accum = new ArrayList<EyeType>();

			for (int i = 0; i < getColumnNames().size(); i++) {
				accum.add(inferTypeFor(i));
			}

			setColumnTypes(accum);
		} else {

			for (int i = columnTypes.size(); i < getColumnNames().size(); i++) {
				columnTypes.add(inferTypeFor(i));
			}
		}
		assert columnTypes.size() == columnNames.size();
	}

	/**
	 * On the first call, parses rawData (TSV) into the table if present and
	 * makes sure every column has a type.
	 */
	public void init() {
		// The flag is set before loading because TsvLoader.load adds rows through addRow, which
		// calls init() again; setting it first keeps that call from parsing the same data a second
		// time. rawData is also cleared before loading, so later calls to ensureRawData export the
		// loaded rows instead.
		if (!initted) {
			initted = true;
			if (rawData != null) {
				assert getColumnTypes() != null : "column types are required for "
						+ this;
				String data = rawData;
				rawData = null;
				TsvLoader.load(this, data);
			}
			// Runs whether or not raw data was present, so after the first init() every column has
			// a type, inferred from its name if none was given.
			ensureColumnTypes();

			assert getColumnTypes().size() == getColumnNames().size() : getColumnNames()
					+ " should match \n" + getColumnTypes();
		}
	}

	public void insertRow(int atIndex, Object... values) {
		checkValues(values);
		rows.add(atIndex, values);
		rowMap = null;
	}

	/**
	 * Copies this table's rows, columns, contents and row map into other
	 */
	public void mergeInto(EyeTable other) {
		init();
		assert contents != null;
		assert getColumnNames() != null;
		// The rows list and the row map are shared with other, not copied, so row edits through
		// either table show in both. Names, types and contents are cloned.
		other.rows = rows;
		other.setColumnNames((ArrayList<String>) columnNames.clone());
		other.columnTypes = (ArrayList<EyeType>) columnTypes.clone();
		other.contents = (LinkedHashMap) contents.clone();
		other.rowMap = rowMap;
	}

	/**
	 * Parses value as a double. Care is taken if value is already a number
	 * 
	 * @param row
	 * @param column
	 * @return
	 */
	public double parseDouble(int row, int column) {

		Object value = getValueAt(row, column);
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		// A value that is neither a Number nor a String throws ClassCastException.
		String textValue = (String) getValueAt(row, column);
		return NumberUtil.parseDouble(textValue);

	}

	/**
	 * Walks rows while the query answers null; returns the row on true and -1
	 * on false or when rows run out
	 *
	 * @param query
	 * @return
	 */
	public int query(TableQuery query) {
		// A null answer means keep looking, true returns this row and false stops with -1.
		// getRowCount is checked each pass.
		int row = 0;
		Boolean answer;
		while (row < getRowCount()) {
			answer = query.matches(row);
			if (answer == null)
				row++;
			else if (answer == true)
				return row;
			else
				return -1;
		}
		return -1;
	}

	public void removeColumn(int index) {
		columnNames.remove(index);
		if (columnTypes.size() > index)
			columnTypes.remove(index);

		// The per-column metadata lists are trimmed at the same index so they stay aligned with
		// the remaining columns.
		removeColumnField(EyeTable.COLUMN_COLORS, index);
		removeColumnField(EyeTable.COLUMN_DESCRIPTIONS, index);
		removeColumnField(EyeTable.COLUMN_ZOOMS, index);
		removeColumnField(EyeTable.COLUMN_LABELS, index);
		// Each row is replaced by a shorter copy. Arrays obtained earlier through getRow keep the
		// old layout.
		for (int i = 0; i < getRowCount(); i++) {
			Object[] row = rows.get(i);
			rows.set(i, ArrayUtils.remove(row, index));
		}
		rowMap = null;

		// Cleared so stale TSV holding the removed column is neither exported by ensureRawData nor
		// parsed again.
		rawData = null;
	}

	public void removeColumn(String columnName) {
		removeColumn(findColumn(columnName));
	}

	public Object[] removeRow(int i) {
		Object[] row = rows.remove(i);
		rowMap = null;
		return row;
	}

	public void removeRowById(Object rowId, boolean applyFilterIfNeeded) {
		// The row is removed from both the map and the list. List removal of an Object[] matches
		// by identity, which is the array held in the map.
		Object[] row = ensureRowMap().remove(rowId);
		if (row == null)
			throw new IllegalStateException("Cannot find " + rowId
					+ " our row map has " + rowMap.size()
					+ " entries. First id is " + rowMap.keySet().iterator().next());
		else
			rows.remove(row);
	}

	/**
	 * Returns the index of the column named key
	 * 
	 * @param key
	 *            Title of column to be found
	 * @return Index of the column; throws if it is not found
	 */
	public int requireColumnIndex(String key) {
		// Exact match only; unlike findColumn there is no case-insensitive fallback.
		int index = getColumnNames().indexOf(key);
		if (index == -1)
			throw new IllegalStateException("Cannot find column " + key
					+ " in " + getColumnNames());
		return index;
	}

	public Object[] requireRow(Object key) {
		Object[] row = getRowById(key);
		if (row == null)
			throw new IllegalStateException(key + " must be bown to a row");
		return row;
	}

	public List<Object[]> searchForRows(Filter<Object[]> filter) {
		ArrayList<Object[]> accum = new ArrayList<Object[]>();
		for (Object[] row : rows) {
			if (filter.include(row))
				accum.add(row);
		}
		return accum;
	}

	public void setColumnColor(int i, String color) {
		List columns = (List) get(COLUMN_COLORS);
		columns.set(i, color);
	}

	public void setColumnColors(ArrayList<String> colors) {
		assert colors.size() == getColumnNames().size();
		set(COLUMN_COLORS, colors);
	}

	public void setColumnNames(ArrayList<String> columnNames) {
		this.columnNames = columnNames;
	}

	/**
	 * Accepts EyeType values or their names
	 * 
	 * @param rawTypes
	 */
	public void setColumnTypes(ArrayList rawTypes) {
		this.columnTypes = new ArrayList<EyeType>();
		for (Object raw : rawTypes) {
			EyeType type;
			if (raw instanceof String)
				type = EyeType.valueOf((String) raw);
			else if (raw instanceof EyeType)
				type = (EyeType) raw;
			else
				throw ExceptionUtil
						.throwUnsupported(raw);

			// in common cases we can infer % types
			if (type == EyeType.Float) {
				// Looks up the name at the index of the type being added, so names must be set
				// before types. A Float column whose name counts as a percent becomes Percent.
				String colName = getColumnName(columnTypes.size());
				if (NameInfo.isPercent(colName))
					type = EyeType.Percent;
			}
			columnTypes.add(type);
		}
		assert this.columnTypes.size() <= columnNames.size();

	}

	public void setColumnTypes(EyeType... newColumnTypes) {
		columnTypes = new ArrayList<EyeType>();
		Collections.addAll(this.columnTypes, newColumnTypes);
	}

	public void setColumnTypes(String... rawTypes) {
		this.columnTypes = new ArrayList<EyeType>();
		for (String raw : rawTypes) {
			EyeType type = EyeType.valueOf(raw);
			columnTypes.add(type);
		}
	}

	/**
	 * Should only be called if useIndex = true
	 * 
	 * @param indexCol
	 */
	public void setIndexCol(int indexCol) {
		this.indexCol = indexCol;
	}

	public void setLabel(int colIdx, String label) {
		List labels = ensureList(EyeTable.COLUMN_LABELS);
		// Pads to the column count so any valid column index can be set.
		while (labels.size() < getColumnNames().size())
			labels.add(null);
		labels.set(colIdx, label);
	}

	/**
	 * You might create a map if you have many random access requests, or need
	 * to do joins.
	 * 
	 * @param rowMap
	 */
	public void setRowMap(HashMap rowMap) {
		this.rowMap = rowMap;
		// Supplying a map turns on useIndex.
		useIndex = true;
	}

	/**
	 * TODO : eliminate notion of row separate from record
	 * 
	 * @param rows
	 */
	public void setRows(ArrayList<Object[]> rows) {
		this.rows = rows;
		rowMap = null;
	}

	/**
	 * TODO : value check, deal if row is not big enough
	 * 
	 * @param row
	 * @param col
	 */
	public void setValueAt(Object value, int row, int col) {
		assert typeCheck(value, col);
		// Uses rows.size() directly, so negative rows resolve without running init().
		if (row < 0)
			row = rows.size() + row;
		Object[] rowArray = rows.get(row);
		try {
			rowArray[col] = value;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new ArrayIndexOutOfBoundsException(Arrays.toString(rows
					.get(row))
					+ " does not have index "
					+ col
					+ " it only as "
					+ rowArray.length + " rows");
		}
	}

	public final void setValueAt(Object value, int row, String colName) {
		int col = findColumn(colName);
		setValueAt(value, row, col);

	}

	/**
	 * The number of rows.
	 * 
	 * @return
	 */
	@Override
	public int size() {
		return getRowCount();
	}

	/**
	 * Sorting reorders the same row arrays without replacing them, so an existing row map, which
	 * maps keys to those arrays, stays valid.
	 */
	public void sortBy(Comparator<Object[]> compare) {
		rows.sort(compare);

	}

	public void sortBy(final int col) {
		sortBy(col, false);
	}

	/*
	 * TODO : error checking for invalid comparision data
	 */
	/**
	 * Takes advantage of the fact that ObjectUtil.compare can handle
	 * multiple types
	 * 
	 * @param col
	 */
	public void sortBy(final int col, boolean reverse) {
		Collections.sort(rows, (o1, o2) -> {
			Object a = o1[col];
			Object b = o2[col];
			if (reverse)
				return ObjectUtil.compare(b, a);
		return ObjectUtil.compare(a, b);
	});
	}

	/**
	 * Column label (if one exists) in handy text format
	 * 
	 * @param colIndex
	 * @return
	 */
	public String toHandle(int colIndex) {
		String colLabel = getLabel(colIndex);
		if (colLabel != null)
			return colLabel;
		else
			return EyeTableModel.formatColumnLabelAsText(getName(colIndex));
	}

	@Override
	public void toPrettyString(String prefix, StringBuilder b) {
		init();
		super.toPrettyString(prefix, b);
		b.append(prefix);
		b.append(StringUtil.columns(PRETTY_PRINT_COL_SIZE, getColumnNames()));
		int rowsToPrint = 0;
		int numRows = getRowCount();
		if (numRows != 0) {
			for (int row = 0; row < numRows; row++) {
				b.append(prefix);
				// Tests the count before incrementing, so NUM_ROWS_TO_SHOW + 1 rows are printed
				// (11 with the default 10) before the summary line.
				if (rowsToPrint++ > NUM_ROWS_TO_SHOW) {
					int numRowsLeft = numRows - rowsToPrint;
					b.append(numRowsLeft + " left ...");
					return;
				} else
					toPrettyStringRow(b, row);
			}
		} else
			b.append(prefix).append("No Rows");
	}

	/*
	 * TODO diffs compare
	 */
	public String toPrettyStringRow(int row, boolean emitColumns) {
		if (row >= getRowCount())
			return "Row " + row + " does not exist";
		StringBuilder b = new StringBuilder();
		if (emitColumns)
			b.append("\n"
					+ StringUtil.columns(PRETTY_PRINT_COL_SIZE,
							getColumnNames()) + "\n");
		toPrettyStringRow(b, row);
		return b.toString();
	}

	/**
	 * Debugging helper for displays one row
	 * 
	 * @param b
	 * @param row
	 */
	public void toPrettyStringRow(StringBuilder b, int row) {

		int numCols = getColumnNames().size();
		for (int col = 0; col < numCols; col++) {
			Object obj = getValueAt(row, col);
			if (obj == null)
				obj = "null";
			else if (getColumnTypes() != null) {
				// A formatting error is logged and printed in the cell so one bad value does not
				// stop the dump.
				try {
					obj = getColumnTypes().get(col).format(obj);
				} catch (Throwable e) {
					Log.severe(e);
					obj = "error:" + e.getMessage();
				}
			} else
				obj = ObjectUtil.format(obj);
			// The last column is not padded to the column width.
			if (col == numCols - 1)
				b.append(obj);
			else {
				String value = StringUtil.column(PRETTY_PRINT_COL_SIZE, obj);
				b.append(value);
			}
		}
	}

	@Override
	public String toYaml() {
		EyeRecord r = new EyeRecord();
		r.add(this);
		return ConnectionService.dumpYaml(r);
	}

	/**
	 * 
	 * @param values
	 */
	public boolean typeCheck(Object... values) {
		// Always returns true and signals a mismatch by throwing, so it is meant to run inside
		// assert. values shorter than the column count throws ArrayIndexOutOfBoundsException.
		try {
			for (int i = 0; i < getColumnCount(); i++) {
				if (!typeCheck(values[i], i))
					throw new IllegalStateException(ArrayUtil.toString(values)
							+ "\n column " + i + "(" + getColumnNames().get(i)
							+ ") " + values[i] + " should be of type "
							+ getColumnTypes().get(i) + " NOT "
							+ values[i].getClass().getSimpleName());
			}
		} catch (AssertionError e) {
			// bizarre assertion failures occur with the error @ typeCheckStack
			assert false : ArrayUtil.toString(values) + " :" + e.getMessage();
		}
		return true;
	}

	public boolean typeCheck(Object value, int col) {
		EyeType type = getType(col);
		boolean result = type.typeCheck(value);
		return result;
	}

	/**
	 * Logs a lazily built config message under the table category
	 * 
	 * @param message
	 */
	protected void config(Callable<String> message) {
		Log.config(message, "table");
	}

	/**
	 * Pads the metadata list with defaultValue up to index, then sets value
	 * there
	 */
	private void addColumnMetaData(String name, int index, Object value,
			Object defaultValue) {
		List columns = (List) get(name);
		if (columns == null) {
			columns = new ArrayList();
			set(name, columns);
		}
		// Pads with defaultValue up to index, then sets or appends. Example: a list of size 1 and
		// index 3 gets defaults at 1 and 2, and value at 3.
		for (int i = columns.size(); i < index; i++)
			columns.add(defaultValue);
		if (index < columns.size())
			columns.set(index, value);
		else
			columns.add(value);

	}

	private void addColumnMetaData(String name, String colName, Object value,
			Object defaultValue) {
		int columnIndex = findColumn(colName);
		addColumnMetaData(name, columnIndex, value, defaultValue);
	}

	/**
	 * Returns the list stored under key, creating one with a null per column
	 * if missing
	 * 
	 * @param key
	 * @return
	 */
	private List ensureList(String key) {
		List values = (List) get(key);
		if (values == null) {
			values = new ArrayList();
			// A new list starts with one null per column.
			for (int i = 0; i < columnNames.size(); i++)
				values.add(null);
			set(key, values);
		}
		return values;
	}

	private EyeMap<Object> getRowAsMap(Object[] row) {
		if (row == null)
			return null;
		EyeMap<Object> rowAsMap = new EyeMap<Object>();

		for (int i = 0; i < columnNames.size(); i++)
			rowAsMap.put(columnNames.get(i), row[i]);
		return rowAsMap;
	}

	// Eventually want to be able to declare tables with column info
	private EyeType inferTypeFor(int i) {
		String name = getColumnNames().get(i);
		return inferTypeFor(name);
	}

	private EyeType inferTypeFor(String name) {
		name = name.toLowerCase();
		// Suffix checks run in this order on the lower-cased name, so "StartDate" gives Date and
		// "Hit Count" gives Integer. A bare "$" is excluded by the length test and falls through
		// to String.
		if (name.endsWith("date"))
			return EyeType.Date;

		if (name.endsWith("?"))
			return EyeType.Boolean;

		if (name.endsWith("count"))
			return EyeType.Integer;

		if (name.endsWith("$") && name.length() > 1)
			return EyeType.Float;

		if (name.endsWith("rate"))
			return EyeType.Float;

		if (NameInfo.isPercent(name))
			return EyeType.Percent;

		return EyeType.String;
	}

	private void removeColumnField(String key, int index) {
		List columns = (List) get(key);
		if (columns != null && columns.size() > index)
			columns.remove(index);
	}

}
