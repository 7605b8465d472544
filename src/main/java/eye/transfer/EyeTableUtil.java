package eye.transfer;

import eye.util.UserException;
import eye.util.ValidationException;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/** there was some overlap with tables and EyeTable... */
public class EyeTableUtil {

	/** throws a UserException for the first string cell that is not ASCII printable */
	public static void checkForNonASCII(EyeTable props) {
		// Rows are reported zero-based, with the column 0 value to identify them. Tabs and
		// newlines fail, since only characters 32 to 126 count as printable.
		for (int row = 0; row < props.size(); row++) {
			for (int col = 0; col < props.getColumnCount(); col++) {
				Object cellValue = props.getValueAt(row, col);
				if (cellValue instanceof String) {
					if (!StringUtils.isAsciiPrintable((String) cellValue)) {
						throw new UserException("On row " + row + "(" + props.get(row, 0) + ") for "
								+ props.getColumnNames().get(col) + " : "
								+ cellValue, false);
					}
				}
			}
		}
	}

	public static ArrayList<Date> createDateList(EyeTable table, int colIndex) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < table.getRowCount(); i++) {
			// The cell must hold a Long. An Integer or Double throws ClassCastException, and a
			// null throws NullPointerException on unboxing.
			long value = (long) table.getValueAt(i, colIndex);
			Date date = new Date(value);
			list.add(date);
		}
		return list;
	}
	
	public static double[] createDoubleColumn(EyeTable table, int colIndex) {
		double[] accum = new double[table.getRowCount()];
		for (int i = 0; i < table.getRowCount(); i++) {
			// Any Number subtype is accepted; a null or non-numeric cell throws.
			accum[i] = ((Number) table.getValueAt(i, colIndex)).doubleValue();
		}
		return accum;
	}

	public static double[] createDoubleColumn(EyeTable table, String col) {
		return createDoubleColumn(table, table.findColumn(col));
	}
	
	/**
	 * Compounds growth factors into a net percent. Entry i covers factors 0 to i-1, so the first
	 * entry is always 0 and the last factor is never applied. Example: {1.1, 0.9, 1.2} gives about
	 * {0, 10, -1}.
	 */
	public static double[] createNetPercentColumn(double[] column) {
		double[] accum = new double[column.length];
		double percent = 100;
		for (int i = 0; i < column.length; i++) {
			accum[i] = percent - 100;
			percent *= column[i];
		}
		return accum;
	}

	/** find column index for each */
	public static int[] getColumnIndexes(EyeTable table, String[] colNames) {
		int[] indexes = new int[colNames.length];
		for (int i = 0; i < colNames.length; i++) {
			indexes[i] = table.findColumn(colNames[i]);
		}
		return indexes;
	}

	/** non null, finite, not zero */
	public static boolean hasValue(EyeTable target, String col) {
		// A missing column counts as having no value. NaN and infinite numbers are skipped, but
		// any non-null non-number, even a String, counts.
		if (target.containsColumn(col)) {
			int colX = target.findColumn(col);
			for (int row = 0; row < target.getRowCount(); row++) {
				// hack to ignore colums of zeros
				Object result = target.get(row, colX);
				if (result instanceof Number) {
					double val = ((Number) result).doubleValue();
					if (Double.isFinite(val)) {
						if (val != 0) {
							return true;
						}
					} else
						continue;
				} else {
					if (result != null) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** throws unless the column has a non null, finite, non zero value */
	public static void validateColumnHasValue(EyeTable target, int col) {
		// Same rules as hasValue, but an empty table throws.
		for (int row = 0; row < target.getRowCount(); row++) {
			// hack to ignore colums of zeros
			Object result = target.get(row, col);
			if (result instanceof Number) {
				double val = ((Number) result).doubleValue();
				if (Double.isFinite(val)) {
					if (val != 0) {
						return;
					}
				} else
					continue;
			} else {
				if (result != null) {
					return;
				}
			}
		}
		throw new ValidationException(
				target.toPrettyStringRow(0, true) + " column " + target.getColumnNames().get(col) + " Must have a non zero value");
	}

	/** Single value accessors for one row, one column tables. Fails if wrong orientation or not
	 * one of these values. Allows type flexibility */
	public static class Summary {

		/**
		 * The key is a column name in the single row; a null or non-numeric cell throws rather
		 * than defaulting.
		 */
		public static double require(EyeTable table, String key) {
			if (table.getRowCount() != 1) {
				throw new IllegalStateException(table.toPrettyString() + " should have exactly one row");
			}
			Object value = table.getValueAt(0, key);
			if (value instanceof Number) {
				return ((Number) value).doubleValue();
			} else {
				throw new IllegalStateException(
						table.toPrettyStringRow(0, true) + " must contain a number with value" + key);
			}
		}

	}

}
