// Stand-in for JIDE's commercial com.jidesoft.chart.model.AnnotatedChartModel: a model that carries annotations.
package com.jidesoft.chart.model;

import com.jidesoft.chart.annotation.Annotation;

public interface AnnotatedChartModel extends ChartModel {

	Annotation getAnnotation(int index);

	int getAnnotationCount();

	boolean isAnnotationsVisible();

	void setAnnotationsVisible(boolean visible);
}
