package eye.client.yaml;

import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;

/**
 * The stretches of time during which an indicator column of a time table is on, one row
 * (begin, end) per stretch; a marker that is on for single days gives one-day rows.
 */
public class TimeOffsetTableModel extends EyeTableModel {

	public TimeOffsetTableModel(EyeTable timeTable, int col) {
		super(createRanges(timeTable, col));
	}

	private static EyeTable createRanges(EyeTable timeTable, int col) {
		EyeTable ranges = new EyeTable(timeTable.getColumnName(col) + "-ranges");
		ranges.addColumns("begin:Date, end:Date");
		Object begin = null;
		Object last = null;
		for (int row = 0; row < timeTable.getRowCount(); row++) {
			Object date = timeTable.getValueAt(row, 0);
			if (isOn(timeTable.getValueAt(row, col))) {
				if (begin == null)
					begin = date;
				last = date;
			} else if (begin != null) {
				ranges.addRow(begin, last);
				begin = null;
			}
		}
		if (begin != null)
			ranges.addRow(begin, last);
		return ranges;
	}

	private static boolean isOn(Object value) {
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			return d != 0 && !Double.isNaN(d);
		}
		return false;
	}
}
