/*
 * Base for stories that pick one numeric column from a table and emit statistic rows into result.
 * setData records the table, resolves the column and runs init, which subclasses use to fill
 * scores. report then runs emitReport unless scores is empty, in which case it returns result as
 * it stands. Helpers emit mean, median, standard deviation and fixed percentile rows, formatted as
 * percents.
 */
package eye.service.stock.report;

import eye.client.yaml.TimeTableModel;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.transfer.EyeType;

import java.util.Arrays;

import org.apache.commons.math3.stat.descriptive.AbstractUnivariateStatistic;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.stat.descriptive.rank.Median;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;
import org.jsoup.nodes.Element;

/** 
 * statistical summary of a set of values.  For instance compute the mean value or standard deviation for a doubleColumn in a table
 */
public abstract class TableStory extends  AbstractTableStory {
	public Element root;
	public int columnIndex;
	public EyeTableModel table;
	protected double[] scores;

	/** if you have scores, returns them in sorted order*/
	public double[] getSortedScores() {
		// Sorts a copy, so scores keeps its original order.
		double[] sorted = Arrays.copyOf(scores,scores.length);
		Arrays.sort(sorted);
		return sorted;
	}

	public final EyeTable report(final EyeTableModel table) {
		return report(table, null);
	}

	public final EyeTable report(final EyeTableModel table, Object colName) {
		setData(table, colName);
		// An empty series returns result without any emitted rows.
		if (scores.length==0)
			return result;
		emitReport();
		return result;
	}

	/**
	 * destination TBD, just set table for now
	 */
	public void setSource(TimeTableModel source) {
		setData(source,null);
	}

	protected void calcDataColumn(Object col) {
		// A String is looked up by name, null falls back to getDefaultColumn, and anything else
		// must be an Integer or the cast throws.
		if (col instanceof String) {
			columnIndex=table.findColumn((String)col);
		} else if (col==null) {
			columnIndex=getDefaultColumn();
		} else {
			columnIndex=(Integer)col;
		}
	}

	protected void emitPercentiles(final double[] data) {
		Percentile p = new Percentile();
		// Percentile quantiles use the 0–100 scale, so 2.5 means the 2.5th percentile.
		p.setData(data);
		double[] quartiles={1,2.5,5,10,25,50,75,90,95,97.5,99};
		for (double quart : quartiles) {
			p.setQuantile(quart);
			result.addRow(quart,EyeType.Percent.format(p.evaluate()));
		}
	}

	protected void emitSummary() {
		emitSummaryRow("<b>Average</b> ",new Mean());
		emitSummaryRow("<b>Median</b> ",new Median());
		emitSummaryRow("<b>Standard Deviation</b>",new StandardDeviation());
	}

	
	protected void emitSummaryRow(String label,AbstractUnivariateStatistic function) {
		final double value = function.evaluate(scores);
		result.addRow(label,EyeType.Percent.format(value));
	}
	
	
	
	protected int getDefaultColumn() {
		return 1;
	}
	
	
	


	protected void init() {
		
	}



	/**
	 * Each report call reruns this, so the column and init-derived state always match the table
	 * passed in.
	 */
	protected final void setData(EyeTableModel table, Object colName) {
		this.table=table;
		calcDataColumn(colName);
		init();
	}
}
