// Stand-in for JIDE's commercial com.jidesoft.chart.fit.QuadraticFitter: the least-squares parabola.
package com.jidesoft.chart.fit;

public class QuadraticFitter extends PolynomialFitter {
	private static final QuadraticFitter INSTANCE = new QuadraticFitter();

	private QuadraticFitter() {
		super(2);
	}

	public static CurveFitter getInstance() {
		return INSTANCE;
	}
}
