/*
 * Presents a date-ordered table as a windowed view in which scaled columns are turned into
 * compounded percent changes. The constructor copies the source table into adjustedSource, marks
 * which columns to adjust, and computes values over all rows. setRange later moves the
 * startRow/endRow window and recomputes the values, starting again from 100 at the window's new
 * first row. getValueAt reads the adjusted copy with row indexes offset by startRow, while
 * getRawValueAt and the get*DataDate methods read the original table. An optional RowFilter
 * decides which rows feed their factor into the running products.
 */
package eye.client.yaml;

import eye.EyeConstants;
import eye.NameInfo;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.UserException;
import eye.util.collection.ArrayUtil;
import eye.vodel.term.TermVodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class TimeTableModel extends EyeTableModel {

	public EyeTable adjustedSource;
	private int startRow;
	private int endRow;
	/**
	 * Per column, true when the column is scaled, so recalculate rewrites it as a compounded
	 * change.
	 */
	private boolean[] recalc;
	/**
	 * Per column, true for names starting with plot-dif; these are reported relative to column 1's
	 * running product.
	 */
	private boolean[] difCol;
	private RowFilter filter;

	public TimeTableModel(EyeTable table) {
		this(table, null);
	}

	public TimeTableModel(EyeTable table, RowFilter filter) {
		super(table);
		this.filter = filter;
		int rowCount = table.getRowCount();
		// With no rows, adjustedSource stays null and the window stays at 0..0, so getRowCount
		// returns 0.
		if (rowCount > 0) {
			adjustedSource = table.copy();
			adjustedSource.rawData = null;
			whichColumnsToAdjust();
			assert table.getRowCount() > 0;
			startRow = 0;
			endRow = rowCount;
			recalculate();
		}
	}

	@Override
	public String formatValueAt(final int rowIndex, final int colIndex) {
		if (colIndex == 0) {
			Object value = getValueAt(rowIndex, colIndex);
			if (value == null)
				return "";
			return EyeConstants.dateFormat.format(value);
		}
		return super.formatValueAt(rowIndex, colIndex);
	}

	@Override
	public int getAbsoluteIndex(final int index) {
		return index + startRow;
	}

	public int getDataRowCount() {
		return adjustedSource.getRowCount();
	}

	public RowFilter getFilter() {
		return filter;
	}

	/**
	 * Reads the original table's first row whatever the window is, unlike getFirstDate.
	 */
	public Long getFirstDataDate() {
		return (Long) getTable().getValueAt(0, 0);
	}

	public Long getFirstDate() {
		return (Long) getValueAt(0, 0);
	}

	public Long getLastDataDate() {
		if ((getTable() == null) || (getTable().getRowCount() == 0)) {
			throw new UserException("Uh oh, you asked for the last row of a null or empty table. That tends not to work very "
					+ "well...", false);
		}
		return (Long) getTable().getValueAt(getTable().getRowCount() - 1, 0);
	}

	public Long getLastDate() {
		return (Long) getValueAt(getRowCount() - 1, 0);
	}
	
	/** Returns the last value in the column that is neither null nor NaN, or NaN if there is none. */
	public double getLastValue(int col) {
	    // Indexes are relative to the window, so this finds the latest usable value inside the
	    // current range.
	    int lastRow = getRowCount()-1;
      for (int i = lastRow; i>=0; i--) {
        Number m = (Number) getValueAt(i, col);
          if (m == null || m instanceof Double && ((Double)m).isNaN()) {
            continue;
          } else {
            return m.doubleValue(); 
          }
      }
      return Double.NaN;
	}

	public Date getNextDate() {
		// Null when the window already reaches the last row; otherwise the date of the first row
		// just past the window.
		if (endRow == adjustedSource.getRowCount())
			return null;
		return adjustedSource.getDate(endRow, 0);
	}	

	public List<Integer> getPlottedVars() {		
		List<Integer> accum = new ArrayList<Integer>();
		// first two columns are skipped.
		for (int i=2; i<table.getColumnCount(); i++) {
			final String name = table.getColumnNames().get(i);
			if (TermVodel.isPlotted(name))
				accum.add(i);
		}
		return accum;
	}
	
	public double getRangeFor(int col, Date startDate, Date endDate) {
		// A fresh model on the same table and filter, so narrowing its window leaves this model's
		// range alone. For rows holding 1.1, 1.2 and then any third value, the last row reads
		// 100*1.1*1.2-100 = 32.
		TimeTableModel slave = new TimeTableModel(getTable(), getFilter());
		slave.setRange(startDate, endDate, true);
		return slave.getLastValue(col);
	}

	public Object getRawValueAt(final int rowIndex, final int colIndex) {
		int newRow = rowIndex + startRow;
		return table.getValueAt(newRow, colIndex);
	}

	@Override
	public int getRelativeIndex(final int absoluteIndex) {
		return absoluteIndex - startRow;
	}

	@Override
    public int getRowCount() {
		if (table == null)
			return 0;
		return endRow - startRow;
	}

	/**
	 * Returns the scaled columns that are plotted or whose name contains "monte".
	 * This is not quite the same set as plotted vars, there is possible overlap as well
	 * as disjoint elements.
	 */
	public List<Integer> getScaledVars() {		
		List<Integer> accum = new ArrayList<Integer>();
		// first two columns are skipped.
		for (int i=2; i<table.getColumnCount(); i++) {
			final String name = table.getColumnNames().get(i);
			if (isScaled(i) && (TermVodel.isPlotted(name) || name.contains("monte"))) {
				accum.add(i);
			}
		}
		return accum;
	}

	@Override
	public Object getValueAt(final int rowIndex, final int colIndex) {
		int newRow = rowIndex + startRow;
		assert newRow < endRow : newRow + " when the end row is " + endRow;
		// Reads the adjusted copy, so scaled columns come back as changes rather than as the
		// stored factors.
		Object x = adjustedSource.getValueAt(newRow, colIndex);
		return x;
	}

	public boolean isPrimary(int i) {
		String name = getColumnName(i);
		return isScaled(i) || NameInfo.isPercent(name);			
	}

	@Override
	public boolean isScaled(final int i) {
		return table.getZoom(i);
	}
	
	public void setRange(Date begin, Date end, boolean includeEnd) {
		EyeTable source = getTable();
		int dateCol = table.findColumn("date");
		long beginMili = begin.getTime();
		long endMilli = end.getTime();
		// Both bounds start at -1 so the loop can tell whether endRow is set; the loop stops at
		// the first row that sets it.
		endRow = -1;
		startRow = -1;
		boolean foundBegin = false;
		for (int i=0; i<table.getRowCount() && endRow == -1; i++) {
			long date = (Long) table.getValueAt(i, dateCol);
			if (!foundBegin) {
				// startRow becomes the first row dated at or after begin; the same row may also
				// set endRow.
				if (date == beginMili) {
					startRow = i;
					foundBegin = true;
				} else if (date > beginMili)
				{
					startRow = i;
					foundBegin = true;
				}
			}

			if (foundBegin) {
				if (table.getRowCount() == i) {
					endRow = i;
				} else if (date >= endMilli && !includeEnd) {
					endRow = i;
				} else if ((date > endMilli) && includeEnd) {
					endRow = i + 1;				
				} else if ((date == endMilli)) {
					endRow = i+1;
				}								
			}
		}
		if (!foundBegin) {
			// signal that we found no dates for range
			endRow = 0;
			startRow = 0;
		} else if (endRow < startRow) { 
			endRow = table.getRowCount();
		}

		if (source != table) {
			assert false : "How did this happen?";
		}
		// The products are rebuilt from 100, so the window's first row reads zero change.
		recalculate();	
		
	}

	@Override
	public String toHandle() {
		return getTable().toHandle() + " Time Table Model " + stamp;
	}

	@Override
	public String toString() {
		if (getRowCount()==0) {
			return "Empty TimeTableModel";
		}
		return "TimeTableModel:" + DateUtil.format(getFirstDate()) + " to " + DateUtil.format(getLastDate());
	}

	/**
	 * Must run before recalculate, which reads both arrays; a column counts as scaled when its
	 * zoom flag is set in the table.
	 */
	public void whichColumnsToAdjust()  {
		recalc = new boolean[table.getColumnCount()];
		difCol = new boolean[table.getColumnCount()];
		for (int i=0; i<table.getColumnCount();i++) {
			recalc[i] = isScaled(i);
			difCol[i] = getColumnName(i).startsWith("plot-dif");
		}
	}

	private void recalculate() {
		int colCount = table.getColumnCount();
		double[] adjust = new double[colCount];
		Arrays.fill(adjust, 100.0d);
		// Only rows inside the window are rewritten; adjusted values outside it keep whatever was
		// computed earlier.
		for (int i=startRow; i<endRow; i++) {
			Object[] row = table.getRow(i);
			Object[] adjustedRow = adjustedSource.getRow(i);
			assert adjustedRow != null;
			// Rejected rows still get an output value, but their factor is not multiplied in, so
			// the change stays flat across them.
			boolean includeRow = getFilter() == null || getFilter().accepts(i);
			for (int j=0; j<colCount; j++) {
				if (recalc[j]) {

					if (difCol[j]) {
						// The cell is written before this row's own factor is applied, so it holds
						// the product of earlier rows only; factors 1.1 then 1.2 give 0, 10 and
						// 32.
						adjustedRow[j] = adjust[j] - adjust[1]; // difference against column 1.
					}else {
						adjustedRow[j] = adjust[j] - 100;
					}
					if (includeRow) {
					    // Scaled cells in accepted rows must hold Double values for this cast.
					    double val = (Double) row[j];
					    if (!Double.isNaN(val)) {
					        adjust[j] *= val;		// NaN values are left out of the product.
					    }
					}
				}
			}
		}
	}

	

	/**
	 * Accepts rows whose benchmark value is exactly 1.0, or otherwise above 1.0 when up is set and
	 * below it when up is not set.
	 */
	public class BenchmarkFilter extends RowFilter {
		boolean up;
		int benchCol = -1;

		public BenchmarkFilter(boolean up, String... benchmarkCol) {
			// When several of the given names exist, the last one found is used; when none exists
			// the constructor throws IllegalStateException.
			for (String benchmark: benchmarkCol) {
				if (table.containsColumn(benchmark)) {
					benchCol = findColumn(benchmark);
				}
			}
			if (benchCol == -1) {
				throw new IllegalStateException("Missing column(s):" + ArrayUtil.toString(benchmarkCol));
			} 
			this.up = up;
		}

		@Override
		public boolean accepts(int row) {
			double result = table.getDouble(row, benchCol);
			if (result == 1.0)
				return true;
			if (up)
				return result > 1.0;

			return result < 1.0;
		}		
	}

	/**
	 * Each row is accepted with probability one in three, drawn again on every call, so results
	 * differ between runs.
	 */
	public class RandomFilter extends RowFilter {
		Random r = new Random();

		@Override
		public boolean accepts(int row) {
			return r.nextInt(3) == 1;
		}

	}

	public abstract class RowFilter {

		public abstract boolean accepts(int row);
	}
	
	

} // End of File
