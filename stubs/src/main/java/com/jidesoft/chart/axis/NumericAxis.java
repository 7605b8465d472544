// Stand-in for JIDE's commercial com.jidesoft.chart.axis.NumericAxis: an axis over numbers. Built from a label
// alone it has no range until the chart's auto-ranger gives it one.
package com.jidesoft.chart.axis;

import com.jidesoft.chart.annotation.AutoPositionedLabel;
import com.jidesoft.range.NumericRange;

import java.text.NumberFormat;

public class NumericAxis extends Axis {

	public NumericAxis(double min, double max) {
		super(min, max);
	}

	public NumericAxis(NumericRange range, String label) {
		super(range);
		setLabel(label);
	}

	public NumericAxis(AutoPositionedLabel label) {
		super(new NumericRange(0, 1));
		setLabel(label.getText());
	}

	public void setNumberFormat(String pattern) {
		numericTicks().setNumberFormat(pattern);
	}

	public void setNumberFormat(NumberFormat format) {
		numericTicks().setNumberFormat(format);
	}

	private DefaultNumericTickCalculator numericTicks() {
		if (!(getTickCalculator() instanceof DefaultNumericTickCalculator)) {
			setTickCalculator(new DefaultNumericTickCalculator());
		}
		return (DefaultNumericTickCalculator) getTickCalculator();
	}
}
