// Stand-in for JIDE's commercial com.jidesoft.chart.model.InvertibleTransform: a value mapping with its inverse.
package com.jidesoft.chart.model;

public interface InvertibleTransform<T> {

	T transform(T value);

	T inverseTransform(T value);
}
