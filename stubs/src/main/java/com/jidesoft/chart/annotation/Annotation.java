// Stand-in for JIDE's commercial com.jidesoft.chart.annotation.Annotation: marker for things drawn over a chart.
package com.jidesoft.chart.annotation;

public interface Annotation {
}
