// Stand-in for JIDE's commercial com.jidesoft.chart.fit.CurveFitter: fits a curve to a model's points.
package com.jidesoft.chart.fit;

import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.range.Range;

public interface CurveFitter {

	/** Returns a model named name of numPoints points of the fitted curve, evenly spread over xRange. */
	ChartModel performRegression(String name, ChartModel model, Range<?> xRange, int numPoints);
}
