/*
 * Compares two report tables as a merge. Both tables are sorted by their first maxCols columns and
 * walked with the cursors firstX and secondX. Rows whose key, start date and end date match have
 * their remaining columns compared, and each differing cell is listed. Rows found in only one
 * table are reported as First Only or Second Only. report must be called first, because it sets
 * the tables and column indices that emitReport uses.
 */
package eye.service.stock.report;

import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.UserException;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

/** regression tool to compare 2 tabular stories, this assumes that dates and other metadata and such is
 * the first 2 rows, followed by scores and that key is column 1
 * */
public class CompareTableStory extends AbstractTableStory {
	/**
	 * These static indices are overwritten in report from the first table's column names and are
	 * shared by every instance.
	 */
	private static int SCORE_X = 6;
	private static int START_DATE_X = 1;
	private static int END_DATE_X = 3;
	// reference stories to compare table outputs
	private EyeTable second;
	private EyeTable first;
	private int maxCols;
	private int firstX;
	private int secondX;
	List<Object[]> firstRows;
	List<Object[]> secondRows;

	public EyeTable report(EyeTable first, EyeTable reference, int reportCol, int maxCols) {
		second = reference;
		this.first = first;
		result.addColumn("ticker", EyeType.String);
		result.addColumn("range", EyeType.String);
		result.addColumn("score", EyeType.String);
		result.addColumn("difference", EyeType.String);
		this.maxCols = maxCols;
		// Indices are looked up in the first table only but used on rows of both, so both tables
		// must share the same layout.
		SCORE_X = first.findColumn("score");
		START_DATE_X = first.findColumn("Start_Date");
		END_DATE_X = first.findColumn("End_Date");
		emitReport();
		return result;
	}

	protected void emitMissing(String id, Comparable first, Comparable second) {
		// If the first key sorts lower, the first row is reported and the outer loop moves on.
		// Otherwise the second row is reported, secondX advances, and firstX is decremented so the
		// loop's increment revisits the same first row.
		int compare = first.compareTo(second);
		if (compare < 0) {
			// first value is lower, so value only shows up in first list
			emitDifference("First Only", firstRows.get(firstX));
		} else {
			// secondary value is in the table only, first value must be
			// increased
			emitDifference("Second Only", secondRows.get(secondX));
			secondX++;
			firstX--;
		}
	}

	@Override
	protected void emitReport() {
		// verify both reports have the same columns
		for (int i = 0; i < maxCols; i++) {
			// The first maxCols column names must match position by position; otherwise a
			// UserException stops the comparison.
			if (!first.getColumnNames().get(i).equals(second.getColumnNames().get(i))) {
				throw new UserException("Our report columns do not match, so you can't compare these two reports", true);
			}
		}
		firstRows = first.getRows();
		secondRows = second.getRows();
		// Both lists are sorted with the same comparator, which the two-cursor merge walk depends
		// on.
		firstRows.sort(new TableSorter());
		secondRows.sort(new TableSorter());
		secondX = 0;
		StringBuilder error = new StringBuilder();
		for (firstX = 0; firstX < firstRows.size(); firstX++) {
			Object[] row = firstRows.get(firstX);
			String id = row[0].toString();
			// Once the second table runs out, each remaining first row is reported as First Only.
			if (secondX >= secondRows.size()) {
				emitDifference("First Only", row);
				continue;
			}
			Object[] oldRow = secondRows.get(secondX);
			String secondId = oldRow[0].toString();
			if (!id.equals(secondId)) {
				emitMissing(id, id, secondId);
				continue;
			}
			// The date cells must hold Long values; a start or end date that differs is handled
			// like a missing key.
			long firstDate = (long) row[START_DATE_X];
			long secondDate = (long) oldRow[START_DATE_X];
			if (firstDate != secondDate) {
				emitMissing(id, firstDate, secondDate);
				continue;
			}
			firstDate = (long) row[END_DATE_X];
			secondDate = (long) oldRow[END_DATE_X];
			if (firstDate != secondDate) {
				emitMissing(id, firstDate, secondDate);
				continue;
			}
			// The rows match, so the second cursor advances together with the loop's firstX.
			secondX++;
			// The buffer is reused for each matched row and cleared here.
			error.setLength(0);
			// compare the other columns
			for (int colX = 2; colX < maxCols; colX++) {
				Object firstObj = row[colX];
				Object secondObj = oldRow[colX];
				if (!ObjectUtil.equals(firstObj, secondObj)) {
					error.append(first.getColumnNames().get(colX) + ": " + first.formatValue(firstObj, colX) + ", "
							+ second.formatValue(secondObj, colX) + "<br/>");
				}
			}
			if (error.length() > 0) {
				error.append("</table>");
				emitDifference(error.toString(), row);
			}
		}
		// Any rows left in the second table after the loop are reported as Second Only.
		for (; secondX < secondRows.size(); secondX++) {
			emitDifference("Second Only", secondRows.get(secondX));
		}
	}

	private void emitDifference(String label, Object[] row) {
		Date start = new Date((long) row[START_DATE_X]);
		Date end = new Date((long) row[END_DATE_X]);
		String range = DateUtil.format(start, end);
		// The score cell must hold a Double; it is formatted with units and given a percent sign.
		String score = NumberUtil.formatWithUnits((double) row[SCORE_X]) + "%";
		result.addRow(row[0], range, score, label);
	}

	public final class TableSorter implements Comparator<Object[]> {
		@Override
		public int compare(Object[] o1, Object[] o2) {
			// Orders rows by their first maxCols columns in turn, so every one of those cells must
			// be a non-null Comparable.
			for (int i = 0; i < maxCols; i++) {
				Comparable firstObj = (Comparable) o1[i];
				Comparable secondObj = (Comparable) o2[i];
				int result = firstObj.compareTo(secondObj);
				if (result != 0) {
					return result;
				}
			}
			return 0;
		}
	}
}
