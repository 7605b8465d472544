/*
 * Scans one column of a table model and returns its smallest and largest values. Numbers are kept
 * as they are and Dates are turned into Long milliseconds, and both are compared through
 * doubleValue, so a column that mixes the two is ranked on one scale. Nulls, other types and
 * non-finite floating values are ignored. With a null model or no matching values, both min and
 * max are null.
 */
package com.jidesoft.utils;

import java.util.Date;

import javax.swing.table.TableModel;

public class TableHelper {
    /**
     * Give the minimum and maximum values in the columns and if the values in
     * the columns are numbers or dates.
     * @param tableModel table model
     * @param columnIndex column index
     * @return ColumnStatistics.
     */
    public static ColumnStatistics getColumnStatistics(TableModel tableModel, int columnIndex) {
		Number min = null;
		Number max = null;

		if (tableModel != null) {
			for (int row = 0; row < tableModel.getRowCount(); row++) {
				Object value = tableModel.getValueAt(row, columnIndex);
				if (value != null) {
					if (value instanceof Number) {
						Number number = (Number) value;
						// Only Double and Float can be NaN or infinite; skipping them keeps such
						// values from ever becoming min or max.
						if (number instanceof Double || number instanceof Float) {
							final double v = number.doubleValue();
							if (Double.isNaN(v) || Double.isInfinite(v))
								continue;
						}
						// The first usable value seeds both min and max; on equal values the
						// earlier row is kept.
						if (min != null) {
							if (number.doubleValue() < min.doubleValue()) {
								min = number;
							}
						}
						else {
							min = number;
						}
						if (max != null) {
							if (number.doubleValue() > max.doubleValue()) {
								max = number;
							}
						}
						else {
							max = number;
						}
					}
					else if (value instanceof Date) {
						// The date's milliseconds are compared against a min or max that may have
						// come from a plain Number in another row.
						long number = ((Date) value).getTime();
						if (min != null) {
							if (number < min.doubleValue()) {
								min = Long.valueOf(number);
							}
						}
						else {
							min = Long.valueOf(number);
						}
						if (max != null) {
							if (number > max.doubleValue()) {
								max = Long.valueOf(number);
							}
						}
						else {
							max = Long.valueOf(number);
						}
					}
				}
			}
		}

		return new ColumnStatistics(min, max);
	}

    /**
     * Column statistics.
     */
    public static class ColumnStatistics {
		/**
		 * Either bound may be null when no usable value was found.
		 */
		private final Number _min;
		private final Number _max;

		public ColumnStatistics(Number min, Number max) {
			super();
			_min = min;
			_max = max;
		}

		public Number getMin() {
			return _min;
		}

		public Number getMax() {
			return _max;
		}
    }
}
