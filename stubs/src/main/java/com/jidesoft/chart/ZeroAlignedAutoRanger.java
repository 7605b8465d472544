// Stand-in for JIDE's commercial com.jidesoft.chart.ZeroAlignedAutoRanger: ranges spanning the points with 5%
// padding, optionally stretched to include zero.
package com.jidesoft.chart;

import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.range.NumericRange;
import com.jidesoft.range.Range;

import java.util.List;

public class ZeroAlignedAutoRanger implements AutoRanger {
	private boolean alwaysIncludeXZero;
	private boolean alwaysIncludeYZeros;

	public void setAlwaysIncludeXZero(boolean alwaysIncludeXZero) {
		this.alwaysIncludeXZero = alwaysIncludeXZero;
	}

	public void setAlwaysIncludeYZeros(boolean alwaysIncludeYZeros) {
		this.alwaysIncludeYZeros = alwaysIncludeYZeros;
	}

	@Override
	public Range<?> calculateXRange(List<ChartModel> models) {
		return calculate(models, true, alwaysIncludeXZero);
	}

	@Override
	public Range<?> calculateYRange(List<ChartModel> models) {
		return calculate(models, false, alwaysIncludeYZeros);
	}

	private Range<?> calculate(List<ChartModel> models, boolean x, boolean includeZero) {
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (ChartModel model : models) {
			for (int i = 0; i < model.getPointCount(); i++) {
				Chartable p = model.getPoint(i);
				if (p == null) {
					continue;
				}
				double v = (x ? p.getX() : p.getY()).position();
				if (!Double.isNaN(v) && !Double.isInfinite(v)) {
					min = Math.min(min, v);
					max = Math.max(max, v);
				}
			}
		}
		if (min > max) {
			return null;
		}
		if (includeZero) {
			min = Math.min(min, 0);
			max = Math.max(max, 0);
		}
		double pad = max > min ? (max - min) * 0.05 : 1;
		return new NumericRange(min - pad, max + pad);
	}
}
