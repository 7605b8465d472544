package eye.swing.common.graph;

import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.util.Pair;
import com.jidesoft.range.NumericRange;

import eye.client.yaml.TimeTableModel;
import eye.vodel.common.graph.TimeChartVodel;

import java.util.ArrayList;
import java.util.List;

/**
 * An extra y axis of a time chart, for the plotted columns whose values do
 * not fit the scale of the primary axis.
 */
public class MyAxis extends NumericAxis {

	/** names of the source columns drawn against this axis */
	public final List<String> columns = new ArrayList<>();

	private boolean visible = true;

	public MyAxis(String label) {
		super(new NumericRange(0, 1), label);
	}

	public int size() {
		return columns.size();
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** fit the range to the values of this axis' columns over the source's current rows */
	public void adjustRange(TimeTableModel source, boolean isLogScale) {
		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;
		for (String name : columns) {
			int col = source.findColumn(name);
			if (col < 0) {
				continue;
			}
			for (int row = 0; row < source.getRowCount(); row++) {
				Object value = source.getValueAt(row, col);
				if (value instanceof Number && Double.isFinite(((Number) value).doubleValue())) {
					double d = ((Number) value).doubleValue();
					max = Math.max(max, d);
					min = Math.min(min, d);
				}
			}
		}
		if (min > max) {
			// no values in range: keep the current one
			return;
		}
		Pair<Double, Double> r = TimeChartVodel.adjustYRange(min, max, isLogScale);
		setRange(new NumericRange(r.getFirst(), r.getSecond()));
	}
}
