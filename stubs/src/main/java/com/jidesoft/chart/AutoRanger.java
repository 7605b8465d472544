// Stand-in for JIDE's commercial com.jidesoft.chart.AutoRanger: works out axis ranges that show a chart's models.
package com.jidesoft.chart;

import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.range.Range;

import java.util.List;

public interface AutoRanger {

	/** The x range covering the models, or null when they have no points. */
	Range<?> calculateXRange(List<ChartModel> models);

	/** The y range covering the models, or null when they have no points. */
	Range<?> calculateYRange(List<ChartModel> models);
}
