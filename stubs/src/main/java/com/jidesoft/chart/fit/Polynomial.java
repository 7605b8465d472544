// Stand-in for JIDE's commercial com.jidesoft.chart.fit.Polynomial: c0 + c1 x + c2 x^2 + ...
package com.jidesoft.chart.fit;

public class Polynomial {
	private final double[] coefficients;

	public Polynomial(double[] coefficients) {
		this.coefficients = coefficients.clone();
	}

	public double eval(double x) {
		double y = 0;
		for (int i = coefficients.length - 1; i >= 0; i--) {
			y = y * x + coefficients[i];
		}
		return y;
	}
}
