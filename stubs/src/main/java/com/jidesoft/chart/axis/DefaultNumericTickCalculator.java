// Stand-in for JIDE's commercial com.jidesoft.chart.axis.DefaultNumericTickCalculator: ticks at round steps
// (1, 2 or 5 times a power of ten) giving about eight ticks over the range.
package com.jidesoft.chart.axis;

import com.jidesoft.range.Range;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class DefaultNumericTickCalculator implements TickCalculator<Double> {
	private NumberFormat numberFormat;

	public void setNumberFormat(NumberFormat numberFormat) {
		this.numberFormat = numberFormat;
	}

	public void setNumberFormat(String pattern) {
		this.numberFormat = new DecimalFormat(pattern);
	}

	@Override
	public Tick[] calculateTicks(Range<Double> range) {
		double min = range.minimum(), max = range.maximum();
		if (!(max > min) || Double.isInfinite(max - min)) {
			return new Tick[0];
		}
		double step = niceStep((max - min) / 8);
		NumberFormat format = numberFormat;
		if (format == null) {
			format = new DecimalFormat("#,##0");
			format.setMaximumFractionDigits(Math.max(0, (int) Math.ceil(-Math.log10(step))));
		}
		List<Tick> ticks = new ArrayList<Tick>();
		for (double v = Math.ceil(min / step) * step; v <= max + step * 1e-9; v += step) {
			double value = Math.abs(v) < step * 1e-9 ? 0 : v;
			ticks.add(new Tick(value, format.format(value)));
		}
		return ticks.toArray(new Tick[0]);
	}

	static double niceStep(double rough) {
		double power = Math.pow(10, Math.floor(Math.log10(rough)));
		double f = rough / power;
		return (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * power;
	}
}
