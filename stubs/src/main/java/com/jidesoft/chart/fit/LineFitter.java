// Stand-in for JIDE's commercial com.jidesoft.chart.fit.LineFitter: the least-squares straight line, and the
// sampling of any polynomial into a chart model.
package com.jidesoft.chart.fit;

import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.range.Range;

public class LineFitter extends PolynomialFitter {
	private static final LineFitter INSTANCE = new LineFitter();

	private LineFitter() {
		super(1);
	}

	public static LineFitter getInstance() {
		return INSTANCE;
	}

	public ChartModel createModel(Polynomial polynomial, Range<?> xRange, int numPoints) {
		return createModel("Line", polynomial, xRange, numPoints);
	}

	static ChartModel createModel(String name, Polynomial polynomial, Range<?> xRange, int numPoints) {
		DefaultChartModel result = new DefaultChartModel(name);
		double min = xRange.minimum(), max = xRange.maximum();
		for (int i = 0; i < numPoints; i++) {
			double x = numPoints == 1 ? min : min + (max - min) * i / (numPoints - 1);
			result.addPoint(new ChartPoint(x, polynomial.eval(x)));
		}
		return result;
	}
}
