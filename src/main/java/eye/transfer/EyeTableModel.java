package eye.transfer;

import com.jidesoft.chart.util.Pair;

import eye.NameInfo;
import eye.util.JSoupUtil;
import eye.util.NumberUtil;

import java.util.HashMap;
import java.util.Map;

import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Swing table model over an EyeTable. Column names are the table's own names; labels
 * are what the user sees.
 */
public class EyeTableModel extends AbstractTableModel {

	private static int created;

	/** tells models of the same table apart in logs */
	public final int stamp;

	protected EyeTable table;

	/** columns whose displayed width was fixed by setDisplayedChars */
	private final Map<String, Integer> displayedChars = new HashMap<String, Integer>();

	public EyeTableModel(EyeTable table) {
		this.table = table;
		// rows that came as tsv are read now: views and reports read cells directly (getValueAt)
		table.init();
		synchronized (EyeTableModel.class) {
			stamp = ++created;
		}
	}

	/** the user label for a column name, may hold html; blank for none (as text boxes format it) */
	public static String formatColumnLabel(String columnName) {
		return columnName == null ? "" : NameInfo.getLabel(columnName);
	}

	public static String formatColumnLabelAsText(String columnName) {
		return JSoupUtil.toText(formatColumnLabel(columnName));
	}

	public boolean containsColumn(String columnName) {
		return table.containsColumn(columnName);
	}

	public double[] createDoubleColumn(int col) {
		double[] values = new double[getRowCount()];
		for (int row = 0; row < values.length; row++)
			values[row] = getDoubleAt(row, col);
		return values;
	}

	public double[] createDoubleColumn(String columnName) {
		return createDoubleColumn(findColumn(columnName));
	}

	public void ensureTableModelListenerIsAdded(TableModelListener listener) {
		for (TableModelListener added : getTableModelListeners()) {
			if (added == listener)
				return;
		}
		addTableModelListener(listener);
	}

	public String formatValueAt(int row, int col) {
		return getColumnType(col).format(getValueAt(row, col));
	}

	/** strict: throws if the column does not exist */
	@Override
	public int findColumn(String columnName) {
		return table.findColumn(columnName);
	}

	/** maps a model row to a row of the underlying table */
	public int getAbsoluteIndex(int index) {
		return index;
	}

	/** width in characters a column needs to show its values */
	public int getCharsInColumnEstimate(String columnName) {
		Integer fixed = displayedChars.get(columnName);
		if (fixed != null)
			return fixed;
		int col = findColumn(columnName);
		int chars = formatColumnLabelAsText(columnName).length();
		int rows = Math.min(getRowCount(), 100);
		for (int row = 0; row < rows; row++)
			chars = Math.max(chars, formatValueAt(row, col).length());
		return Math.min(chars, 50);
	}

	/** the index of the column, or -1 */
	public int getColumn(String columnName) {
		return table.getColumnIndex(columnName);
	}

	@Override
	public int getColumnCount() {
		return table == null ? 0 : table.getColumnCount();
	}

	public String getColumnLabel(int col) {
		String label = table.getLabel(col);
		if (label != null)
			return label;
		return formatColumnLabel(table.getColumnName(col));
	}

	public String getColumnLabel(String columnName) {
		return getColumnLabel(findColumn(columnName));
	}

	@Override
	public String getColumnName(int col) {
		return table.getColumnName(col);
	}

	public EyeType getColumnType(int col) {
		return table.getType(col);
	}

	public EyeType getColumnType(String columnName) {
		return getColumnType(findColumn(columnName));
	}

	/** the type cells of the column are rendered as */
	public EyeType getDisplayType(String columnName) {
		return getColumnType(columnName);
	}

	/** null is NaN, booleans are 1 or 0 */
	public double getDoubleAt(int row, int col) {
		Object value = getValueAt(row, col);
		if (value == null)
			return Double.NaN;
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean) value) ? 1.0 : 0.0;
		return NumberUtil.parseDouble(value.toString());
	}

	/** lowest and highest finite values of a column, or null if it has none */
	public Pair<Double, Double> getRange(int col) {
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (int row = 0; row < getRowCount(); row++) {
			double value = getDoubleAt(row, col);
			if (Double.isNaN(value) || Double.isInfinite(value))
				continue;
			min = Math.min(min, value);
			max = Math.max(max, value);
		}
		if (min > max)
			return null;
		return new Pair<Double, Double>(min, max);
	}

	/** maps a row of the underlying table to a model row */
	public int getRelativeIndex(int absoluteIndex) {
		return absoluteIndex;
	}

	@Override
	public int getRowCount() {
		return table == null ? 0 : table.getRowCount();
	}

	public EyeTable getTable() {
		return table;
	}

	@Override
	public Object getValueAt(int row, int col) {
		return table.getValueAt(row, col);
	}

	public Object getValueAt(int row, String columnName) {
		return getValueAt(row, findColumn(columnName));
	}

	public <T> T getValueById(Object id, String columnName) {
		return table.getValueById(id, columnName);
	}

	/** scaled columns hold growth factors; a plain table has none */
	public boolean isScaled(int col) {
		return false;
	}

	/** lets go of the table and of the listeners once the model is replaced */
	public void kill() {
		for (TableModelListener listener : getTableModelListeners())
			removeTableModelListener(listener);
		table = null;
	}

	public void setDisplayedChars(String columnName, int chars) {
		displayedChars.put(columnName, chars);
	}

	public String toHandle() {
		return (table == null ? "killed table" : table.toHandle()) + " model " + stamp;
	}

	public String toPrettyRow(int index, boolean emitColumns) {
		return table.toPrettyStringRow(getAbsoluteIndex(index), emitColumns);
	}

	public void toPrettyString(String prefix, StringBuilder accum) {
		accum.append(prefix).append(toHandle());
		if (table != null)
			table.toPrettyString(prefix, accum);
	}

	@Override
	public String toString() {
		return toHandle();
	}

	public void update(int row, String columnName, Object value) {
		int col = findColumn(columnName);
		table.setValueAt(value, getAbsoluteIndex(row), col);
		fireTableCellUpdated(row, col);
	}

	/** rows are shared with any filtered copy, so the change shows in both */
	public void updateById(Object id, String columnName, Object value) {
		Object[] row = table.requireRow(id);
		row[findColumn(columnName)] = value;
		fireTableDataChanged();
	}
}
